package com.altero.pugpigbolt.util;

public interface IRunnableWith<T>
{
	void run(T value);
}
