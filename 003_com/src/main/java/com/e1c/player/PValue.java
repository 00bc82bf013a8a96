/*
 * Holds a string, empty by default, and converts it to int, long or double, returning a
 * caller-given default when parsing fails.
 */
package com.e1c.player;

public class PValue {
	private String m_value = "";
	
	public PValue() {}
	public PValue(String value) {m_value = value;}
	
	public String toStringVal() {
		return m_value;
	}
	
	public int toInt(int radix, int defval) {
		int val = defval;
		// Any parse failure, including null text or a digit outside the radix, yields defval; for
		// example "ff" gives 255 with radix 16 but defval with radix 10.
		try {val = Integer.parseInt(m_value, radix);} catch(Exception e) {val = defval;}
		return val;		
	}
	
	public int toInt() {return toInt(10, 0);}
	
	public long toLong(int radix, long defval) {
		long val = defval;
		try {val = Long.parseLong(m_value, radix);} catch(Exception e) {val = defval;}
		return val;		
	}
	
	public long toLong() {return toLong(10, 0);}
	
	public double toDouble(double defval) {
		double val = defval;
		try {val = Double.parseDouble(m_value);} catch(Exception e) {val = defval;}
		return val;	
	}
	
	public double toDouble() {return toDouble(0);}
}
