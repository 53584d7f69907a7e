/*
 * A mutable vector of three floats whose methods change it in place, either turning x and y about
 * the z axis or scaling all three parts.
 */
package valrarix._engine20;

public class Vector3
{
	public float x, y, z;

	public void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void rotateAroundZ(float degrees)
	{
		double radians = Math.toRadians(degrees);
		float cos = (float)Math.cos(radians), sin = (float)Math.sin(radians);
		// The new x is held in a local because the new y must still be computed from the old x.
		float x = this.x * cos - this.y * sin;
		this.y = this.x * sin + this.y * cos;
		this.x = x;
	}

	public void multiply(float factor)
	{
		this.x *= factor;
		this.y *= factor;
		this.z *= factor;
	}
}
