/*
 * Pairs a status code with an optional result payload of type T.
 */
package com.dorvitor.android.http;

public class AnswerObject<T> {

	public int mStatus;
	public T mData;

	public AnswerObject(int status, T data) {
		mStatus = status;
		mData = data;
	}

}
