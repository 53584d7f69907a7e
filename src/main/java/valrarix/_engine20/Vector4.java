/*
 * A plain holder of four public floats, all given at construction.
 */
package valrarix._engine20;

public class Vector4
{
	public float x, y, z, a;

	public Vector4(float x, float y, float z, float a)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.a = a;
	}
}
