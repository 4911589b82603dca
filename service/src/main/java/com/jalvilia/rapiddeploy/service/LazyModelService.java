package com.jalvilia.rapiddeploy.service;

import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Customized service for querying tables with lazy loading.
 * Provides the methods to make use of lazy tables both in (lazy List of an entity HQL) or in a (simple List of an entity HQL) methods.
 * 
 * @param <T> Entity type handled by the service
 */
@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface LazyModelService<T> {

	/**
	 * Query the database and return an entry.
	 * 
	 * @param id Row id
	 * @return Filled object of the entity associated to this service
	 */
	T fetchEntry(Object id);

	/**
	 * Create a list of T objects cleared from junked data from the HQL <i>from Class</i>.
	 * 
	 * @param first Result offset Start
	 * @param pageSize Result page size
	 * @param sortField HQL List order field
	 * @param sortOrder HQL List order descriptor
	 * @param filters Table specific filters
	 * @return List of Objects that match with the Object Class Entity associated to this service.
	 */
	List<T> retrieveByLazyDataModelParams(int first,
			int pageSize,
			String sortField,
			SortOrder sortOrder,
			Map<String, Object> filters,
			String notNullField, String leftJoinConditions, String whereConditions);

	/**
	 * Create a list of T objects cleared from junked data from the HQL <i>from Class</i>.
	 * 
	 * @param first Result offset Start
	 * @param pageSize Result page size
	 * @param sortField HQL List order field
	 * @param sortOrder HQL List order descriptor
	 * @param filters Table specific filters
	 * @param parametersMap Query Parameters
	 * @return List of Objects that match with the Object Class Entity associated to this service.
	 */
	List<T> retrieveByLazyDataModelParams(int first,
			int pageSize,
			String sortField,
			SortOrder sortOrder,
			Map<String, Object> filters,
			String notNullField, String leftJoinConditions, String whereConditions,
			Map<String, Object> parametersMap);

	/**
	 * Query HQL <i> count(*) from Class </i> to determine the total number of entries for this HQL query.
	 * @return Row Numbers
	 */
	Long countAllByLazyDataModelParams(Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions);

	/**
	 * Query HQL <i> count(*) from Class </i> to determine the total number of entries for this HQL query.
	 * @return Row Numbers
	 */
	Long countAllByLazyDataModelParams(Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions,
			Map<String, Object> parametersMap);

	/**
	 * Create a list of T objects cleared from junked data from the HQL <i>from Class c where c in .findAll()</i>.
	 * 
	 * @param first Result offset Start
	 * @param pageSize Result page size
	 * @param sortField HQL List order field
	 * @param sortOrder HQL List order descriptor
	 * @param filters Table specific filters
	 * @return List of Objects that match with the Object Class Entity associated to this service.
	 */
	List<T> retrieveByLazyDataModelParams1(int first,
			int pageSize,
			String sortField,
			SortOrder sortOrder,
			Map<String, Object> filters,
	        String notNullField, String leftJoinConditions, String whereConditions);

	/**
	 * Create a list of T objects cleared from junked data from the HQL <i>from Class c where c in .findAll()</i>.
	 * 
	 * @param first Result offset Start
	 * @param pageSize Result page size
	 * @param sortField HQL List order field
	 * @param sortOrder HQL List order descriptor
	 * @param filters Table specific filters
	 * @param parametersMap Query Parameters
	 * @return List of Objects that match with the Object Class Entity associated to this service.
	 */
	List<T> retrieveByLazyDataModelParams1(int first,
			int pageSize,
			String sortField,
			SortOrder sortOrder,
			Map<String, Object> filters,
			String notNullField,
            String leftJoinConditions, String whereConditions,
			Map<String, Object> parametersMap);

	/**
	 * Query HQL <i> count(c) from Class c where c in .findAll() </i> to determine the total number of entries for this
	 * HQL query.
	 * 
	 * @return Row Numbers
	 */
	Long countAllByLazyDataModelParams1(Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions);

	/**
	 * Query HQL <i> count(c) from Class c where c in .findAll() </i> to determine the total number of entries for this
	 * HQL query.
	 * 
	 * @return Row Numbers
	 */
	Long countAllByLazyDataModelParams1(Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions,
			Map<String, Object> parametersMap);
}
