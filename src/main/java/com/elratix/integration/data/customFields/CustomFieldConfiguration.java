package com.elratix.integration.data.customFields;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom fields file: one list of fields for each of orders, executions and trades; a section
 * the file leaves out stays an empty list.
 */
public class CustomFieldConfiguration {

    private List<ConfigNode> orderConfigs = new ArrayList<>();

    private List<ConfigNode> executionConfigs = new ArrayList<>();

    private List<ConfigNode> tradeConfigs = new ArrayList<>();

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
