/*
 * CRUD storage for configuration rows keyed by tenant id, with repository calls run in
 * transactions.
 */
package com.vmware.endusercatalog.db.sql;

import javax.transaction.Transactional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Transactional
@Repository
public interface CatalogConfigurationsRepository extends CrudRepository<CatalogConfigurationsEntity, String> {
}
