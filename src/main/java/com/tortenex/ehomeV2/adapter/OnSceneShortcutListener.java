/*
 * Callback for a scene shortcut click, which receives the shortcut's control rule.
 */
package com.tortenex.ehomeV2.adapter;

import com.tortenex.service.controlrule.ControlRule;

public interface OnSceneShortcutListener
{
	public void onClicked(ControlRule rule);
}
