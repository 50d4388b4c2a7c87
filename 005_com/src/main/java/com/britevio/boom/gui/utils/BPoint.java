/*
 * A draw2d point that also carries a time and a value. Equality compares x, y and time but ignores
 * value, and the hash uses only time, so equal points always share a hash.
 */
package com.britevio.boom.gui.utils;

import org.eclipse.draw2d.geometry.Point;

public class BPoint extends Point {
	
	long m_time = 0;
	double m_value = 0.0;
	
	public BPoint(){
		super();
	}
	
	public BPoint(Point src){
		super(src);
	}
	
	public BPoint(org.eclipse.swt.graphics.Point src){
		super(src);
	}
	
	public BPoint(int x, int y){
		super(x,y);
	}
	
	public BPoint(double x, double y){
		super(x,y);
	}
	
	public void setTime(long time){
		m_time = time;
	}
	
	public long getTime(){
		return this.m_time;
	}

	public double getValue(){
		return m_value;
	}
	
	public void setValue(double value){
		this.m_value = value;
	}
	
	
	@Override
	public boolean equals(Object object) {
		if(object instanceof BPoint) {
			BPoint p = (BPoint) object;
			if (p.x == x && p.y == y && p.m_time == m_time)
				return true;
			return false;
		}
		return false;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The copy constructor copies only the coordinates, leaving time and value at zero, so
		// both are set here.
		BPoint clone = new BPoint(this);
		clone.m_time = m_time;
		clone.m_value = m_value;
		return clone;
	}
	
	@Override
	public int hashCode() {
		// The cast keeps only the low 32 bits of the time.
		return (int) m_time;
	}
	
	
}
