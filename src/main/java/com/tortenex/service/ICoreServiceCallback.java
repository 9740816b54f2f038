/*
 * Declares listener callbacks for service binding; for changes to nodes, control rules, scenarios,
 * push messages and service status; and for completion of scenes and IR learning.
 */
package com.tortenex.service;

import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;

public interface ICoreServiceCallback
{
	void onCoreServiceBind();
	
	void onNodeStatusChanged( Node target );
	
	void onControlRuleChanged( Gateway target );
	
	void onScenarioChanged( Scenario scn );
	
	void onPushMsgChanged();
	
	void onCoreServiceStatusChanged();
	
	void onSceneCompleted();
	
	void onIrLearningCompleted( String Addr );
}
