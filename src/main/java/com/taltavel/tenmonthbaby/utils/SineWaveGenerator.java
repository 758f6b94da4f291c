/*
 * Returns a sine sample scaled to ±100, stepping a shared static counter through a 4000-step
 * period that wraps back to 1.
 */
package com.taltavel.tenmonthbaby.utils;

public class SineWaveGenerator {
	float frequency;//周期的频率
	static int count;
	int time;

	static {
		count = 1;
	}

	public SineWaveGenerator() {
		frequency = 1.0f;
		time = 1;
	}
	public static int getValue(){
		int value = (int) (100*(Math.sin((double) count/4000 * 2 * 3.1415926)));
		count++;
		if(count > 4000){
			count = 1;
		}
		return value;
	}
}
