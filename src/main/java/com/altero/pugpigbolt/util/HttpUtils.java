package com.altero.pugpigbolt.util;

public class HttpUtils
{
	// The standard reason phrase of a failed response's status code, or "HTTP <code>" for one not listed.
	public static String httpStatusFromCode(int code)
	{
		switch (code)
		{
			case 301: return "Moved Permanently";
			case 302: return "Found";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 408: return "Request Timeout";
			case 410: return "Gone";
			case 429: return "Too Many Requests";
			case 500: return "Internal Server Error";
			case 501: return "Not Implemented";
			case 502: return "Bad Gateway";
			case 503: return "Service Unavailable";
			case 504: return "Gateway Timeout";
			default: return "HTTP " + code;
		}
	}
}
