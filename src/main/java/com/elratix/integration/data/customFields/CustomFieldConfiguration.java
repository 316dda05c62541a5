package com.elratix.integration.data.customFields;

import java.util.List;

/**
 * The custom fields file: one list of fields for each of orders, executions and trades.
 */
public class CustomFieldConfiguration {

    private List<ConfigNode> orderConfigs;

    private List<ConfigNode> executionConfigs;

    private List<ConfigNode> tradeConfigs;

    public List<ConfigNode> getOrderConfigs() {
        return orderConfigs;
    }

    public void setOrderConfigs(List<ConfigNode> orderConfigs) {
        this.orderConfigs = orderConfigs;
    }

    public List<ConfigNode> getExecutionConfigs() {
        return executionConfigs;
    }

    public void setExecutionConfigs(List<ConfigNode> executionConfigs) {
        this.executionConfigs = executionConfigs;
    }

    public List<ConfigNode> getTradeConfigs() {
        return tradeConfigs;
    }

    public void setTradeConfigs(List<ConfigNode> tradeConfigs) {
        this.tradeConfigs = tradeConfigs;
    }
}
