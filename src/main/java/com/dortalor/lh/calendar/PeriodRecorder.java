/*
 * Declares the callbacks through which cycle and symptom entries are recorded. Every method takes
 * an int code first and a long date last; all but two also pass a value, or an unused long,
 * between them.
 */
package com.dortalor.lh.calendar;

public interface PeriodRecorder
{
	void recordPeriodFlow(int code, int value, long date);

	void recordPeriodStart(int code, long date);

	void recordPeriodEnd(int code, long notUsed, long startDate);

	void recordSymptomFlow(int code, int value, long date);

	void recordNote(int code, long date);

	void recordMood(int code, long value, long date);

	void recordPain(int code, long value, long date);

	void recordDischarge(int code, long value, long date);

	void recordSleep(int code, long value, long date);

	void recordExercise(int code, long value, long date);

	void recordMedication(int code, long value, long date);

	void recordBleeding(int code, long notUsed, long startDate);

	void recordSpotting(int code, long notUsed, long startDate);

	void recordCramps(int code, long notUsed, long startDate);
}
