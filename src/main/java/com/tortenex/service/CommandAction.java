/*
 * Pairs command data with a display name, which is either a literal string or a string resource id
 * resolved when the action is turned into text.
 */
package com.tortenex.service;

public class CommandAction
{

	public String name;
	public int nameResKey;
	public String data;

	public CommandAction(int key, String data)
	{
		this.name = "";
		this.nameResKey = key;
		this.data = data;
	}

	public CommandAction(String name, String data)
	{
		this.name = name;
		this.nameResKey = -1;
		this.data = data;
	}

	@Override
	public String toString()
	{
		// A key of -1 marks a literal name. Otherwise the resource is resolved through the running
		// CoreService, giving an empty string when no service exists.
		if (nameResKey == -1)
		{
			return name;
		}

		CoreService service = CoreService.getInstance();
		if (service == null)
		{
			return "";
		}

		return service.getString(nameResKey);
	}
}
