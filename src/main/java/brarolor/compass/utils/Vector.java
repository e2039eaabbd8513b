package brarolor.compass.utils;

/**
 * A three-component vector. normalize, multiply and add change this vector; crossProduct and
 * dotProduct leave both operands unchanged.
 */
public class Vector {
	
	private double x;
	private double y;
	private double z;
	
	public Vector(double x, double y, double z) {
		
		this.x = x;
		this.y = y;
		this.z = z;
	
	}
	
	public Vector(Vector vector) {
		
		this(vector.x, vector.y, vector.z);
	
	}
	
	public void normalize() {
		
		multiply(1 / Math.sqrt(dotProduct(this)));
	
	}
	
	public void multiply(double factor) {
		
		x *= factor;
		y *= factor;
		z *= factor;
	
	}
	
	public void add(Vector vector) {
		
		x += vector.x;
		y += vector.y;
		z += vector.z;
	
	}
	
	public Vector crossProduct(Vector vector) {
		
		return new Vector(y * vector.z - z * vector.y, z * vector.x - x * vector.z, x * vector.y - y * vector.x);
	
	}
	
	public double dotProduct(Vector vector) {
		
		return x * vector.x + y * vector.y + z * vector.z;
	
	}
	
	/**
	 * The angle in degrees from the x axis to the vector's projection on the x-y plane, counter-clockwise:
	 * +x gives 0, +y gives 90.
	 */
	public double getYaw() {
		
		return Math.toDegrees(Math.atan2(y, x));
	
	}
	
}
