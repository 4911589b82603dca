package com.jalvilia.rapiddeploy.service;

import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

/**
 * Abstract class dealing with the logic required to be used along with lazy loading tables.
 * To make use of the methods here included in a lazy loading table, each table should have a service that extends this
 * class.
 * 
 * @param <T> Class Type
 */
public abstract class AbstractLazyModelService<T> extends AbstractService implements LazyModelService<T> {

	/**
	 * <p>
	 * This protected method must be implemented by every child class extending AbstractLazyModelService class and will
	 * provide access to the object necessary to perform querying operations on the entity related to each child class.
	 * </p>
	 * 
	 * @return Instance of the class {@link JpaBase}.
	 */
	protected abstract JpaBase<T> getEntityRepository();

	/** {@inheritDoc} */
	@Override
	public T fetchEntry(Object id) {
		// getEntityRepository() is called again on every request, and nothing here caches the
		// repository it returns.
		return getEntityRepository().findById(id, true);
	}

	/** {@inheritDoc} */
	@Override
	public List<T> retrieveByLazyDataModelParams(int first,
			int pageSize,
			String sortField,
			SortOrder sortOrder,
			Map<String, Object> filters,
            String notNullField, String leftJoinConditions, String whereConditions) {
		// All arguments are forwarded unchanged, and the join and where strings are neither
		// altered nor checked here, so their content is the caller's responsibility.
		return getEntityRepository().findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, notNullField ,leftJoinConditions, whereConditions);
	}

	/** {@inheritDoc} */
	@Override
	public List<T> retrieveByLazyDataModelParams(int first,
			int pageSize,
			String sortField,
			SortOrder sortOrder,
			Map<String, Object> filters,
            String notNullField, String leftJoinConditions, String whereConditions,
			Map<String, Object> parametersMap) {
		// Pair this with the count overload that also takes parametersMap, passing the same map,
		// so both queries bind the same parameter values.
		return getEntityRepository().findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, notNullField,leftJoinConditions, whereConditions, parametersMap);
	}

	/** {@inheritDoc} */
	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions) {
		// The total here must use the same filters, notNullField, join and where strings as the
		// matching page query, or the table's page count will not match the rows returned.
		return getEntityRepository().countAllByPrimeFacesLazyDataModelParameters(filters, notNullField, leftJoinConditions, whereConditions);
	}

	/** {@inheritDoc} */
	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions,
			Map<String, Object> parametersMap) {
		return getEntityRepository().countAllByPrimeFacesLazyDataModelParameters(filters, notNullField, leftJoinConditions, whereConditions, parametersMap);
	}

	/** {@inheritDoc} */
	@Override
	public List<T> retrieveByLazyDataModelParams1(int first,
			int pageSize,
			String sortField,
			SortOrder sortOrder,
			Map<String, Object> filters,
			String notNullField, String leftJoinConditions, String whereConditions) {
		// The variants ending in 1 call different repository queries from the plain ones, so pair
		// each page query only with the count method that has the same suffix.
		return getEntityRepository().findByPrimeFacesLazyDataModelParameters1(first, pageSize, sortField, sortOrder, filters, notNullField, leftJoinConditions, whereConditions);
	}

	/** {@inheritDoc} */
	@Override
	public List<T> retrieveByLazyDataModelParams1(int first,
			int pageSize,
			String sortField,
			SortOrder sortOrder,
			Map<String, Object> filters,
			String notNullField, String leftJoinConditions, String whereConditions,
			Map<String, Object> parametersMap) {
		return getEntityRepository().findByPrimeFacesLazyDataModelParameters1(first, pageSize, sortField, sortOrder, filters, notNullField, leftJoinConditions, whereConditions, parametersMap);
	}

	/** {@inheritDoc} */
	@Override
	public Long countAllByLazyDataModelParams1(Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions) {
		return getEntityRepository().countAllByPrimeFacesLazyDataModelParameters1(filters, notNullField, leftJoinConditions, whereConditions);
	}

	/** {@inheritDoc} */
	@Override
	public Long countAllByLazyDataModelParams1(Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions,
			Map<String, Object> parametersMap) {
		return getEntityRepository().countAllByPrimeFacesLazyDataModelParameters1(filters, notNullField, leftJoinConditions, whereConditions, parametersMap);
	}
}
