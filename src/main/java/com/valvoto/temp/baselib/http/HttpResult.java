package com.valvoto.temp.baselib.http;

/**
 * The type of a server answer; callers only name it as a type argument.
 */
public class HttpResult<T> {
}
