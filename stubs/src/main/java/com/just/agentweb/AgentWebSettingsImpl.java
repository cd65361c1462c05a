// Replacement for the AgentWeb library's AgentWebSettingsImpl (com.just.agentweb, not served):
// the default settings.
package com.just.agentweb;

public class AgentWebSettingsImpl extends AbsAgentWebSettings {

    public static AgentWebSettingsImpl getInstance() {
        return new AgentWebSettingsImpl();
    }
}
