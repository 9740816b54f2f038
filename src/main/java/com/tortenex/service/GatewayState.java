/*
 * Four connection states, each with a numeric id and a display name. findById maps an id back and
 * falls back to Disconnect for an unknown id, so findById(9) returns Disconnect.
 */
package com.tortenex.service;

public enum GatewayState
{
	Disconnect( 0, "Disconnect" ),
	Connecting( 1, "Connecting" ),
	AuthSuccess( 2, "AuthSuccess" ),
	AuthFailed( 3, "AuthFailed" );
	
	public int id = 0;
	public String name = null;
	
	GatewayState( int id, String name )
	{
		this.id = id;
		this.name = name;
	}
	
	int toInt()
	{
		return id;
	}
	
	public static GatewayState findById( int id )
	{
		for( GatewayState t : GatewayState.values() )
		{
			if( t.id == id )
			{
				return t;
			}
		}
		
		return GatewayState.Disconnect;
	}
}
