// Stands in for the host program's API: its error log.
package com.belteza.api.ui.helpers;

public class LogHelper {

	public static void logError(Class<?> source, StackTraceElement[] stackTrace) {
		System.err.println("error in " + source.getName());
		for (StackTraceElement element : stackTrace) {
			System.err.println("\tat " + element);
		}
	}
}
