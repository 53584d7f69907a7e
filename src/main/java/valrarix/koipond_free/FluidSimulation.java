package valrarix.koipond_free;

import valrarix._engine20.ScheduledThread;
import valrarix._engine20.Vector3;
import valrarix._engine20.Vector4;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Height-field water simulation on a width x height grid, advanced by tick(). Heights and
 * velocities are double-buffered, and the per-cell slopes are published as interleaved x,y pairs
 * through normals().
 */
public final class FluidSimulation extends ScheduledThread
{
	//attributes
	private boolean blur = true;
	private Object texOffsetsLock = new Object();
	private Vector3 waveVec = new Vector3();
	/**
	 * rainTimer can start at rainDelay because rainDelay is declared earlier in the same
	 * statement. The constructor later widens rainRange to the full width.
	 */
	private float waveAngle, rainDelay = 0.3f, rainTimer = rainDelay, 
		rainOffset = 0f, rainRange = 1.0f, waveTimer, timeDeltaS;
	/**
	 * Concurrent queue so drop() can be called from another thread while tick() drains it.
	 */
	private final Queue<Vector4> drops = new ConcurrentLinkedQueue<Vector4>();
	private long timePrevNS = System.nanoTime();
	
	//dimensions and scale
	private final int width, height;	
	private final float simForceScale;		
	
	//simulation data buffers
	private float[]	simHeightSrc, simHeightDst, //height map - current and previous frame
		simVelocitySrc, simVelocityDst, //velocity map - current and previous frame
		texOffsetsWrite, texOffsetsRead; //texture offsets for rendering

	//constructors
	FluidSimulation(int width, int height)
	{
		super("FluidSimulation", 60f);
		
		//initalize properties dependent on dimensions
		this.width = width;
		this.height = height;		
		// Scales the spring force with grid width, so width 200 gives 1.0 and width 100 gives 0.5.
		this.simForceScale = this.width / 200.0f;
		
		//initialize simulation buffers
		simHeightSrc = new float[this.width*this.height];
		simHeightDst = new float[this.width*this.height];
		simVelocitySrc = new float[this.width*this.height];
		simVelocityDst = new float[this.width*this.height];
		texOffsetsWrite = new float[this.width*this.height*2];
		texOffsetsRead = new float[this.width*this.height*2];
		
		//default rain width is entire surface
		rainRange = this.width;
		
		//reset simulation
		reset();
	}
	
	/**
	 * Order matters here. The buffers swap first so last tick's output becomes this tick's input.
	 * Drops then act on that input before the step writes the Dst arrays.
	 */
	@Override
	public void tick()
	{
		//swap buffers
		{
			float[] temp = simHeightSrc;
			simHeightSrc = simHeightDst;
			simHeightDst = temp;
			
			temp = simVelocitySrc;
			simVelocitySrc = simVelocityDst;
			simVelocityDst = temp;
		}
		
		//add any user or rain drops
		addDrops();
		addRain();
		
		//run the simulation step
		if(blur)
			stepblur();
		else	
			step();
		
		//swap normals
		{
			float[] temp = this.texOffsetsRead;
			// Only the reference swap is locked. normals() reads the reference under the same
			// lock, and texOffsetsWrite is touched only by this thread.
			synchronized(texOffsetsLock)
			{
				this.texOffsetsRead = this.texOffsetsWrite;
			}
			this.texOffsetsWrite = temp;
		}
		
		//compute time delta
		long timeNS = System.nanoTime();
		long timeDeltaNS = (timeNS - timePrevNS);
		this.timePrevNS = timeNS;
		// The delta is measured after the step and is used by addRain on the next tick. The first
		// tick sees 0, and the second sees the time since construction.
		this.timeDeltaS = (float)(timeDeltaNS * 0.000000001);
	}

	/**
	 * Writes the Dst buffers because tick() swaps before stepping, so these become the next step's
	 * input. 0.5 is the rest level that the damping term pulls toward.
	 */
	public void reset()
	{
		for(int i = 0; i < (this.width*this.height); ++i)
		{
			this.simHeightDst[i] = 0.5f;
			this.simVelocityDst[i] = 0.5f;
		}
	}
	
	/**
	 * Returns the latest finished slope array, two floats per cell.
	 */
	public float[] normals()
	{
		
		synchronized(this.texOffsetsLock)
		{
			return this.texOffsetsRead;
		}
	}
	
	public float width()
	{
		return this.width;
	}
	
	public float height()
	{
		return this.height;
	}
	
	public void drop(Vector4 position)
	{
		this.drops.add(position);
	}
	
	public void setAngle(float angle)
	{
		this.waveAngle = angle;
	}
	
	public int getAngle()
	{
		return (int)this.waveAngle;
	}
	
	public void setRainDelay(float delay)
	{
		this.rainDelay = delay;
	}
	
	/**
	 * Rain x positions fall in [offset, offset+width) grid cells. Parts outside the grid are
	 * clipped, and drops fully outside are skipped.
	 */
	public void setRainRange(float offset, float width)
	{
		this.rainOffset = offset;
		this.rainRange = width;		
	}
	
	private void addDrops()
	{
		Vector4 position;
		
		//get alias to simulation data
		float[] simForce = this.simVelocitySrc;		
		
		// Drains every queued drop each tick. An empty queue leaves the field unchanged.
		while(null != (position = this.drops.poll()))
		{
			//calculate radius and weight of drop
			float weight = position.z * 0.08f;
	        float radius = position.a + weight;
	        float radiusSquard = (radius * radius);
	        
	        //get center coords of drop
			float dropCenterX = (((position.x + 1f) / 2f) * this.width);
			float dropCenterY = (((position.y + 1f) / 2f) * this.height);
		   	        
			//calculate bounding box of drop
	        int left = (int)Math.max(0, dropCenterX - radius);
	        int right = (int)Math.min(this.width, dropCenterX + radius);
	        int top = (int)Math.min(this.height, dropCenterY + radius);
	        int bottom = (int)Math.max(0, dropCenterY - radius);
	        
	        for(int y = bottom; y < top; ++y)
	        {
	        	int index = left + y * this.width;
	        	
	        	float preSquard = ((y-dropCenterY) * (y-dropCenterY));
	        	
	        	for(int x = left; x < right; ++x, ++index)
        		{	        		
	        		float forceSquard = preSquard + ((x-dropCenterX) * (x-dropCenterX)); 	        		
	        		// Flat disc: every cell within the radius loses the same weight from its
	        		// velocity.
	        		float force = forceSquard > radiusSquard ? 0 : weight;
	        		
	        		simForce[index] -= force;	        		
        		}
	        }	        
		}
	}
	
	private void addRain()
	{
		// A delay of 0 turns rain off.
		if(0 != this.rainDelay)		
		{
			//update timer
			this.rainTimer -= this.timeDeltaS;
			// The negated test also fires on NaN. At most one drop falls per tick, even if the
			// timer overshoots several delays.
			if(!(this.rainTimer > 0f))
			{
				//reset timer
				this.rainTimer = this.rainDelay;
				
				//pick a random drop position
				float dropCenterX = (float)Math.random() * this.rainRange + this.rainOffset;
				float dropCenterY = (float)Math.random() * this.height;
				
				//calculate radius and weight
				float radius = 0.025f * this.height;
		        float radiusSquard = radius * radius;
		        float weight = 0.002f * 100f;
		        
		        //calculate bonuding box
		        int left = (int)Math.max(0, dropCenterX - radius);
		        int right = (int)Math.min(this.width, dropCenterX + radius);
		        int top = (int)Math.min(this.height, dropCenterY + radius);
		        int bottom = (int)Math.max(0, dropCenterY - radius);
		        
		        //get alias to sim data
		        float[] simForce = this.simVelocitySrc;
		        
		        for(int y = bottom; y < top; ++y)
		        {
		        	int index = left + y * this.width;
		        	
		        	float preSquard = ((y-dropCenterY) * (y-dropCenterY));
		        	
		        	for(int x = left; x < right; ++x)
	        		{	        		
		        		float forceSquard = preSquard + ((x-dropCenterX) * (x-dropCenterX)); 	        		
		        		float force = forceSquard > radiusSquard ? 0 : weight;
		        		
		        		simForce[index++] -= force;	        		
	        		}
		        }	      
			}
		}
	}		

	private void addWave()
	{
		//update timer
		this.waveTimer -= this.timeDeltaS;
		if(!(this.waveTimer > 0f))
		{
			//reset timer
			this.waveTimer = 0.4f;
			
			//calculate a two-dimensional vector (in 3d) for the location of the drop
			float angle = this.waveAngle + (((float)Math.random() - 0.5f) * 60f);
			this.waveVec.set(0, 1, 0);//unit vector pointing "up" Y axis			
			this.waveVec.rotateAroundZ(angle);
			this.waveVec.multiply((this.width / 2f) * ((1.0f - Math.abs(this.waveVec.y)) * 0.3f + 0.7f));
			
			//offset by center
			float dropCenterX = this.waveVec.x + this.width / 2f;
			float dropCenterY = this.waveVec.y + this.height /2f;			
			
			//calculate radius and weight
			float radius = 0.3f * this.height;
			float radiusSquard = radius * radius;
			float weight = 0.005f * 100f;
			
			//calculate bonuding box
	        int left = (int)Math.max(0, dropCenterX - radius);
	        int right = (int)Math.min(this.width, dropCenterX + radius);
	        int top = (int)Math.min(this.height, dropCenterY + radius);
	        int bottom = (int)Math.max(0, dropCenterY - radius);
	        
	        //get alias to simulation buffer
	        float[] simV = this.simVelocitySrc;
	        
	        for(int y = bottom; y < top; ++y)
	        {
	        	int index = left + y * this.width;	        	
	        	float preSquard = ((y-dropCenterY) * (y-dropCenterY));
	        		        	
	        	for(int x = left; x < right; ++x)
	        	{	        		
	        		float forceSquard = preSquard + ((x-dropCenterX) * (x-dropCenterX));
	        		float forceFactor = forceSquard > radiusSquard ? 0 : weight;
	        		
	        		forceFactor *= (x - dropCenterX)/radius;
	        		
	        		simV[index++] += forceFactor;	        		
	        	}
	        }			
		}
	}

	private void step()
	{		
		//pre-buffer aliases
		final float[] 
		   heightSrc = this.simHeightSrc, heightDst = this.simHeightDst,
		   velSrc = this.simVelocitySrc, velDst = this.simVelocityDst,
		   texDst = this.texOffsetsWrite;				
		
		for(int y = 0; y < this.height; ++y) 
		{		
			//precalculate index constants
			final int index = (y*this.width);
			// Rows mirror at the top and bottom edges: row 0 uses row 1 as its upper neighbour,
			// and the last row uses the row above. Needs height >= 2.
			final int up = (y > 0 ? -this.width : this.width);
			final int down = (y < (this.height-1) ? this.width : -this.width);
			
			float height_left, height_center, height_up, height_down;
			
			//pre-buffer center and right
			height_center = heightSrc[index];
			// The left neighbour of column 0 is column 1 (mirrored edge), so this needs width >=
			// 2.
			height_left = heightSrc[index+1];
			
			for(int x = 0; x < width; ++x) 
			{
				float height_right;
				final int i = index+x;
								
				height_right = (x<(this.width-1)) ? heightSrc[i+1] : height_left;//infinite right edge
				
				height_up = heightSrc[i+up];//cached negative row offset
				height_down = heightSrc[i+down];//cached row offset
				
				//apply spring force
				float force = 
					(height_right - height_center) +
					(height_left - height_center) +
					(height_up - height_center) +
					(height_down - height_center);
				
				//dampen the force
				force += (0.5f - height_center) * 0.12f;
				
				//compute new velocity
				float velocity = velSrc[i];
				velocity += force * this.simForceScale;
				
				//apply velocity
				float height = velocity * 0.3f + height_center;
				
				//dampen the height
				height *= 0.985f;
				
				//stor the new state
				velDst[i] = velocity;
				// Slopes are stored interleaved: [i*2] is left minus right and [i*2+1] is up minus
				// down.
				heightDst[i] = height;
				
				//store orientation of surface
				texDst[i*2] = height_left - height_right;
				texDst[i*2+1] = height_up - height_down;
				
				//shift current pixel data to left pixel
				final float t = height_center;
				// Rolling window: each cell is read from heightSrc once, as the right neighbour,
				// then reused as centre and left.
				height_center = height_right;				
				height_left = t; 
			}
		}
	}
	
	/**
	 * Same update as step() with stronger constants, plus the horizontal slope smoothed by a 5-tap
	 * Gaussian along the row. The vertical slope is not blurred.
	 */
	private void stepblur()
	{		
		//pre-buffer aliases
		final float[] 
		   heightSrc = this.simHeightSrc, heightDst = this.simHeightDst,
		   velSrc = this.simVelocitySrc, velDst = this.simVelocityDst,
		   texDst = this.texOffsetsWrite;				
		
		for(int y = 0; y < this.height; ++y) 
		{		
			//precalculate index constants
			final int index = (y*this.width);
			final int up = (y > 0 ? -this.width : this.width);
			final int down = (y < (this.height-1) ? this.width : -this.width);
			
			float height_left, height_center, height_up, height_down;
			
			//pre-buffer center and right
			height_center = heightSrc[index];
			height_left = heightSrc[index+1];
			
			//sliding window of horizontal offsets for the gauss blur
			float l2 = 0f, l1 = 0f, c = 0f, r1 = 0f, r2 = 0f;
			
			// l2..r2 hold the horizontal slopes of columns x-4..x. They start at zero, so columns
			// left of the row start count as 0.
			for(int x = 0; x < width; ++x) 
			{
				float height_right;
				final int i = index+x;
								
				height_right = (x<(this.width-1)) ? heightSrc[i+1] : height_left;//infinite right edge
				
				height_up = heightSrc[i+up];//cached negative row offset
				height_down = heightSrc[i+down];//cached row offset
				
				//apply spring force
				float force = 
					(height_right - height_center) +
					(height_left - height_center) +
					(height_up - height_center) +
					(height_down - height_center);
				
				//dampen the force
				force += (0.5f - height_center) * 0.14f;
				
				//compute new velocity
				float velocity = velSrc[i];
				velocity += force * this.simForceScale;
				
				//apply velocity
				float height = velocity * 0.4f + height_center;
				
				//dampen the height
				height *= 0.98f;
				
				//stor the new state
				velDst[i] = velocity;
				heightDst[i] = height;
				
				//store orientation of surface
				r2 = height_left - height_right;
				texDst[i*2+1] = height_up - height_down;
				
				//shift current pixel data to left pixel
				final float t = height_center;
				height_center = height_right;				
				height_left = t; 
				
				// Writes column x-2, centred on c. The weights are the standard normal density at
				// 0, ±1 and ±2, and they sum to about 0.991.
				if(x > 1)
				{
					//fill two indexes behind -- gauss blur
					final float 						
						l2d = l2 * 0.053990968f,
						l1d = l1 * 0.24197072f,
						cd = c * 0.3989423f,
						r1d = r1 * 0.24197072f,
						r2d = r2 * 0.053990968f;
					texDst[i*2-4] = l2d + l1d + cd + r1d + r2d; 
				}
				
				//shift the blur window
				l2 = l1;
				l1 = c;
				c = r1;
				r1 = r2;
			}
			
			//fill the last two pixels, repeating the right edge
			float l2d = l2 * 0.053990968f,
				l1d = l1 * 0.24197072f,
				cd = c * 0.3989423f,
				r1d = r1 * 0.24197072f,
				r2d = r2 * 0.053990968f;
			// After the loop, l2..r1 hold columns width-4..width-1, and r2 still holds width-1.
			// The last two columns reuse width-1 as their right neighbours.
			texDst[(this.width - 2 + index)*2] = l2d + l1d + cd + r1d + r2d;
			
			l2d = l1 * 0.053990968f;
			l1d = c * 0.24197072f;
			cd = r1 * 0.3989423f;
			r1d = r2 * 0.24197072f;
			texDst[(this.width - 1 + index)*2] = l2d + l1d + cd + r1d + r2d;
		}
	}	
}
