package com.garvanix.common.remote;

public interface IRemoteProxy {
	String $getSessionId();
}
