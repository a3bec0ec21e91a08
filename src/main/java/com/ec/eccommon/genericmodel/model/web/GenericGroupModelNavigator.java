package com.ec.eccommon.genericmodel.model.web;

/**
 * Navigator over a group model (the groupmodel arg, a group type such as "operational"): as the
 * nav model navigator, with the levels of tv_groups and a GROUP_MODEL object.
 */
public class GenericGroupModelNavigator extends GenericNavigatorModel {

    protected String getName() {
        return "GROUP_MODEL";
    }

    protected String getModelArg() {
        return "groupmodel";
    }

    protected String getRelationTable() {
        return "tv_groups";
    }

    protected String getModelColumn() {
        return "group_type";
    }
}
