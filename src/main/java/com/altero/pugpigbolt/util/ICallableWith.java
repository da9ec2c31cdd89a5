package com.altero.pugpigbolt.util;

public interface ICallableWith<T, R>
{
	R call(T value);
}
