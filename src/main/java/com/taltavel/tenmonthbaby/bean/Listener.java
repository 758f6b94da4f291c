/*
 * Holds the state of one listening session: the start time, a movement counter and the
 * elapsed-time text. TimeData carries one monitor sample.
 */
package com.taltavel.tenmonthbaby.bean;

/**
 * One listening session: when recording started, the movements marked and the elapsed time shown.
 */
public class Listener {
	public long startT;
	public int beatTimes;
	/**
	 * Starts as "00:00".
	 */
	public String timing = formatTime(0);

	/**
	 * Takes the newest sample and refreshes the elapsed time since startT.
	 */
	public void addBeat(TimeData data) {
		// Uses wall-clock milliseconds since startT, so startT must come from
		// System.currentTimeMillis. Division truncates: 59 999 ms gives 59 s, shown as "00:59".
		timing = formatTime((int) ((System.currentTimeMillis() - startT) / 1000));
	}

	/**
	 * Closes the session.
	 */
	public void save() {
		// Resets the shown time to "00:00" and the counter to 0. startT is left as it was.
		timing = formatTime(0);
		beatTimes = 0;
	}

	/**
	 * mm:ss; minutes are not capped, so 3700 s gives "61:40".
	 */
	public static String formatTime(int seconds) {
		// Whole minutes, then the remaining seconds: 75 gives "01:15".
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * One 500 ms sample of the monitor.
	 */
	public static class TimeData {
		public int heartRate;
		public int tocoWave;
		public int afmWave;
		public int status1;
		public int status2;
		/** 1 where the mother marked a movement. */
		public int beatZd;
		/** 1 where the monitor detected a movement. */
		public int beatBd;

		public TimeData() {
		}

		public TimeData(int heartRate, int tocoWave) {
			this.heartRate = heartRate;
			this.tocoWave = tocoWave;
		}

		/**
		 * Chains to the two-value constructor. beatZd is not set by any constructor, so it stays 0
		 * until assigned.
		 */
		public TimeData(int heartRate, int tocoWave, int afmWave, int status1,
				int status2, int beatBd) {
			this(heartRate, tocoWave);
			this.afmWave = afmWave;
			this.status1 = status1;
			this.status2 = status2;
			this.beatBd = beatBd;
		}
	}
}
