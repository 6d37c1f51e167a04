package com.brivovia.ucgamesdk;

/**
 * Static settings with mutable fields; any code can reassign them before they are read.
 */
public class UCSdkConfig {
	//UC debug模式
	public static boolean debugMode = false;
		
	// 游戏ID
	public static int gameId = 576586;
	// CP ID
	public static int cpId = 0; 
	// 服务器ID
	public static int serverId = 0;

}
