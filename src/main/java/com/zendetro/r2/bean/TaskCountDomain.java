/*
 * Plain holder for a result code and two task counts, all stored as strings; unlike the other
 * beans it does not implement Serializable.
 */
package com.zendetro.r2.bean;

public class TaskCountDomain {

	private String resultCode;
	
	private String TaskToDoCount;
	
	private String TaskDoingCount;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getTaskToDoCount() {
		return TaskToDoCount;
	}

	public void setTaskToDoCount(String taskToDoCount) {
		TaskToDoCount = taskToDoCount;
	}

	public String getTaskDoingCount() {
		return TaskDoingCount;
	}

	public void setTaskDoingCount(String taskDoingCount) {
		TaskDoingCount = taskDoingCount;
	}

	@Override
	public String toString() {
		// Prints every field by name, so a field added later must be appended here by hand to
		// appear in this output.
		return "TaskCountDomain [resultCode=" + resultCode + ", TaskToDoCount="
				+ TaskToDoCount + ", TaskDoingCount=" + TaskDoingCount + "]";
	}
	
	
}
