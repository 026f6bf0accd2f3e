/*
 * Merges three skill interfaces into one type that implementers fulfil together.
 */
package space.pritezo.app.api

public interface AccountSkillApi :
    AccountSkillCatalogApi,
    AccountSkillReadApi,
    AccountSkillLifecycleApi
