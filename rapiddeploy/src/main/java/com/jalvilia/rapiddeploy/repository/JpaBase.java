/*
 * Generic repository base that builds JPQL from the entity's metamodel name and runs it on an
 * injected EntityManager, in a transaction that EmptyResultDataAccessException does not roll back.
 * The lazy-table methods share one pipeline: appendConditions adds joins, a "where 1 = 1" anchor,
 * the not-null test, one named parameter per usable filter and the caller's where fragment.
 * appendOrder then adds sorting, and page or count bind the generated values followed by the
 * caller's parameters. The "1" variants wrap the conditions in an "r in (select o ...)" sub-query.
 * Subclasses reuse single, singleOrNull, initializeCollections, appendWhere and bind for their own
 * queries.
 */
package com.jalvilia.rapiddeploy.repository;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.PluralAttribute;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.repository.jpa.JpaConfiguration;

/**
 * The operations every repository offers on its entity type: insert, save, delete, find and count, and the paging,
 * sorting and filtering of the lazy tables. Queries name the entity with the alias {@code o}.
 *
 * @param <T> the entity type
 */
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public abstract class JpaBase<T> {

    /**
     * Alias the generated condition queries give the entity; path() strips a leading "o." from
     * field names, so callers may write them with or without it.
     */
    protected static final String ALIAS = "o";

    /**
     * Filter key that appendConditions skips, so a table's global search value never becomes a
     * field condition.
     */
    private static final String GLOBAL_FILTER = "globalFilter";

    /**
     * Entity class passed in by the subclass; it selects the metamodel entry, the find target and
     * the result type of the typed queries.
     */
    private final Class<T> entityClass;

    @PersistenceContext(unitName = JpaConfiguration.PERSISTENCE_UNIT)
    protected EntityManager entityManager;

    protected JpaBase(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * Uses the JPA entity name, which can differ from the simple class name when the entity is
     * renamed; every generated query is built on it.
     */
    protected String getEntityName() {
        return entityManager.getMetamodel().entity(entityClass).getName();
    }

    /**
     * Stores a new entity; a generated id is set on it.
     */
    public void insert(T entity) {
        // persist makes the passed instance itself managed, unlike save, which returns a managed
        // copy from merge.
        entityManager.persist(entity);
    }

    /**
     * Stores the state of an entity, new or known.
     *
     * @return the stored (managed) entity
     */
    public T save(T entity) {
        // Callers must continue with the returned instance, because merge copies the state onto a
        // managed entity and leaves a detached argument detached.
        return entityManager.merge(entity);
    }

    public void delete(T entity) {
        // The id is read first so a detached entity can be found again; a managed one is removed
        // directly, and one with no id or no stored row raises the same not-found exception as
        // findById.
        Object id = entityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity);
        T managed = entityManager.contains(entity) ? entity : id != null ? entityManager.find(entityClass, id) : null;
        if (managed == null) {
            throw new EmptyResultDataAccessException(entityClass.getSimpleName() + " [" + id + "] not found.", 1);
        }
        entityManager.remove(managed);
    }

    public void deleteById(Object id) {
        // findById throws when the id matches nothing, so deleting an unknown id fails instead of
        // doing nothing.
        delete(findById(id));
    }

    /**
     * @return the entity of that id (a number or text is converted to the id type)
     * @throws EmptyResultDataAccessException when there is none
     */
    public T findById(Object id) {
        T entity = find(id);
        if (entity == null) {
            throw new EmptyResultDataAccessException(entityClass.getSimpleName() + " [" + id + "] not found.", 1);
        }
        return entity;
    }

    /**
     * @param initialize whether its collections are loaded too, to be walked outside the transaction
     * @return the entity of that id, or null when there is none
     */
    public T findById(Object id, boolean initialize) {
        // Unlike the one-argument form this returns null instead of throwing; initialization
        // happens here, inside the transaction, before the entity leaves it.
        T entity = find(id);
        if (entity != null && initialize) {
            initializeCollections(entity);
        }
        return entity;
    }

    public List<T> findAll() {
        // No order by clause, so the row order is left to the database.
        return entityManager.createQuery("select o from " + getEntityName() + " o", entityClass).getResultList();
    }

    public Long countAll() {
        return entityManager.createQuery("select count(o) from " + getEntityName() + " o", Long.class).getSingleResult();
    }

    /**
     * Runs a JPQL query returning text values, with positional parameters ?1, ?2... (params may be null).
     */
    public List<String> queryForStringList(String jpql, Object... params) {
        // Parameters bind to positions in the order given, so ?1 takes params[0] and ?2 takes
        // params[1]; a null array binds nothing.
        TypedQuery<String> query = entityManager.createQuery(jpql, String.class);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                query.setParameter(i + 1, params[i]);
            }
        }
        return query.getResultList();
    }

    public List<T> findByPrimeFacesLazyDataModelParameters(int first, int pageSize, String sortField, SortOrder sortOrder,
            Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions) {
        return findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, notNullField,
                leftJoinConditions, whereConditions, null);
    }

    /**
     * A page of the entities matching the table filters (text: contains, ignoring case; else equal), the not null
     * field, the joins and the where conditions (with their parameters), in the order of the sort field.
     */
    public List<T> findByPrimeFacesLazyDataModelParameters(int first, int pageSize, String sortField, SortOrder sortOrder,
            Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions,
            Map<String, Object> parameters) {
        // Example: filters {name: " Web ", globalFilter: "x"} with sort "name" descending build
        // "select o from E o where 1 = 1 and lower(cast(o.name as String)) like :filter0 order by
        // o.name desc", with filter0 bound to "%web%".
        StringBuilder jpql = new StringBuilder("select o from ").append(getEntityName()).append(" o");
        // Collects the generated filter parameters (filter0, filter1, ...) apart from the caller's
        // map, which page binds after them.
        Map<String, Object> values = new HashMap<>();
        appendConditions(jpql, values, filters, notNullField, leftJoinConditions, whereConditions);
        appendOrder(jpql, ALIAS, sortField, sortOrder);
        return page(jpql.toString(), values, parameters, first, pageSize);
    }

    public Long countAllByPrimeFacesLazyDataModelParameters(Map<String, Object> filters, String notNullField,
            String leftJoinConditions, String whereConditions) {
        return countAllByPrimeFacesLazyDataModelParameters(filters, notNullField, leftJoinConditions, whereConditions, null);
    }

    public Long countAllByPrimeFacesLazyDataModelParameters(Map<String, Object> filters, String notNullField,
            String leftJoinConditions, String whereConditions, Map<String, Object> parameters) {
        // Same conditions as the page query but with no ordering or paging, so the count matches
        // the total the table pages through.
        StringBuilder jpql = new StringBuilder("select count(o) from ").append(getEntityName()).append(" o");
        Map<String, Object> values = new HashMap<>();
        appendConditions(jpql, values, filters, notNullField, leftJoinConditions, whereConditions);
        return count(jpql.toString(), values, parameters);
    }

    public List<T> findByPrimeFacesLazyDataModelParameters1(int first, int pageSize, String sortField, SortOrder sortOrder,
            Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions) {
        return findByPrimeFacesLazyDataModelParameters1(first, pageSize, sortField, sortOrder, filters, notNullField,
                leftJoinConditions, whereConditions, null);
    }

    /**
     * As {@link #findByPrimeFacesLazyDataModelParameters}, each entity once however many joined rows match it: the
     * conditions select the entities in a sub-query, the outer query (alias {@code r}) pages and sorts them.
     */
    public List<T> findByPrimeFacesLazyDataModelParameters1(int first, int pageSize, String sortField, SortOrder sortOrder,
            Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions,
            Map<String, Object> parameters) {
        // Joins and conditions apply only inside the sub-query on o; the outer query selects each
        // matching entity once under alias r, and paging and sorting work on those rows.
        StringBuilder jpql = new StringBuilder("select r from ").append(getEntityName()).append(" r where r in (select o from ")
                .append(getEntityName()).append(" o");
        Map<String, Object> values = new HashMap<>();
        appendConditions(jpql, values, filters, notNullField, leftJoinConditions, whereConditions);
        // The sub-query is closed before ordering, so the sort refers to the outer alias r.
        jpql.append(")");
        // The sort path is rewritten onto r, so a sortField written as "o.name" becomes "r.name".
        appendOrder(jpql, "r", sortField, sortOrder);
        return page(jpql.toString(), values, parameters, first, pageSize);
    }

    public Long countAllByPrimeFacesLazyDataModelParameters1(Map<String, Object> filters, String notNullField,
            String leftJoinConditions, String whereConditions) {
        return countAllByPrimeFacesLazyDataModelParameters1(filters, notNullField, leftJoinConditions, whereConditions, null);
    }

    public Long countAllByPrimeFacesLazyDataModelParameters1(Map<String, Object> filters, String notNullField,
            String leftJoinConditions, String whereConditions, Map<String, Object> parameters) {
        StringBuilder jpql = new StringBuilder("select count(r) from ").append(getEntityName())
                .append(" r where r in (select o from ").append(getEntityName()).append(" o");
        Map<String, Object> values = new HashMap<>();
        appendConditions(jpql, values, filters, notNullField, leftJoinConditions, whereConditions);
        jpql.append(")");
        return count(jpql.toString(), values, parameters);
    }

    /**
     * The only result of a query.
     *
     * @throws EmptyResultDataAccessException when there is none
     */
    protected <R> R single(TypedQuery<R> query) {
        // Limiting to one row means several matches give the first row found rather than an error,
        // and no match is reported as Spring's EmptyResultDataAccessException.
        List<R> results = query.setMaxResults(1).getResultList();
        if (results.isEmpty()) {
            throw new EmptyResultDataAccessException("No " + entityClass.getSimpleName() + " found.", 1);
        }
        return results.get(0);
    }

    /**
     * The only result of a query, or null.
     */
    protected <R> R singleOrNull(TypedQuery<R> query) {
        try {
            return single(query);
        } catch (EmptyResultDataAccessException | NoResultException e) {
            return null;
        }
    }

    private T find(Object id) {
        // A null id counts as not found instead of being passed to find, which rejects a null
        // primary key.
        if (id == null) {
            return null;
        }
        return entityManager.find(entityClass, toId(id));
    }

    private Object toId(Object id) {
        // Example: for a Long id type, the Integer 5 or the text " 5 " becomes 5L; an id type
        // other than Integer, Long or String passes the value through unchanged, and non-numeric
        // text for a numeric id throws NumberFormatException.
        Class<?> idType = entityManager.getMetamodel().entity(entityClass).getIdType().getJavaType();
        if (idType.isInstance(id)) {
            return id;
        }
        String text = id.toString().trim();
        if (idType == Integer.class) {
            return Integer.valueOf(text);
        }
        if (idType == Long.class) {
            return Long.valueOf(text);
        }
        if (idType == String.class) {
            return text;
        }
        return id;
    }

    /**
     * Loads the collections of an entity, so it can be walked once detached.
     */
    protected void initializeCollections(Object entity) {
        // Hibernate.getClass resolves a proxy to its real entity class, so the metamodel lookup
        // also works on lazily loaded references.
        @SuppressWarnings("unchecked")
        EntityType<Object> type = (EntityType<Object>) entityManager.getMetamodel().entity(Hibernate.getClass(entity));
        for (PluralAttribute<? super Object, ?, ?> attribute : type.getPluralAttributes()) {
            Member member = attribute.getJavaMember();
            if (member instanceof Field) {
                try {
                    Field field = (Field) member;
                    field.setAccessible(true);
                    // Each plural attribute mapped on a field is read reflectively and its lazy
                    // collection loaded; attributes mapped through getters are skipped.
                    Hibernate.initialize(field.get(entity));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot read " + attribute.getName() + " of " + type.getName(), e);
                }
            }
        }
    }

    private void appendConditions(StringBuilder jpql, Map<String, Object> values, Map<String, Object> filters,
            String notNullField, String leftJoinConditions, String whereConditions) {
        // Joins go before the where clause, so whereConditions can test the joined aliases.
        if (StringUtils.isNotBlank(leftJoinConditions)) {
            jpql.append(' ').append(leftJoinConditions.trim());
        }
        // An always-true anchor lets every later condition start with "and", whatever comes before
        // it.
        jpql.append(" where 1 = 1");
        if (StringUtils.isNotBlank(notNullField)) {
            jpql.append(" and ").append(path(ALIAS, notNullField)).append(" is not null");
        }
        if (filters != null) {
            for (Map.Entry<String, Object> filter : filters.entrySet()) {
                Object value = filter.getValue();
                // The global search key, null values and blank text add no condition.
                if (GLOBAL_FILTER.equals(filter.getKey()) || value == null
                        || (value instanceof String && StringUtils.isBlank((String) value))) {
                    continue;
                }
                // Names are numbered by how many values are already stored, so each is unique:
                // filter0, filter1 and so on.
                String name = "filter" + values.size();
                String field = path(ALIAS, filter.getKey());
                if (value instanceof String) {
                    // Text filters match as a case-insensitive contains, so " Web " binds "%web%";
                    // the cast lets fields that are not text be searched as text as well.
                    jpql.append(" and lower(cast(").append(field).append(" as String)) like :").append(name);
                    values.put(name, "%" + ((String) value).trim().toLowerCase() + "%");
                } else if (value instanceof Collection) {
                    // An empty collection adds no condition instead of producing an "in" with an
                    // empty list.
                    if (((Collection<?>) value).isEmpty()) {
                        continue;
                    }
                    jpql.append(" and ").append(field).append(" in :").append(name);
                    values.put(name, value);
                } else {
                    // Any other value type is compared for equality.
                    jpql.append(" and ").append(field).append(" = :").append(name);
                    values.put(name, value);
                }
            }
        }
        // The caller's fragment comes last; its named parameters arrive through the separate
        // parameters map, not through values.
        appendWhere(jpql, whereConditions);
    }

    /**
     * Appends a where fragment, with or without its leading "and".
     */
    protected static void appendWhere(StringBuilder jpql, String whereConditions) {
        if (StringUtils.isNotBlank(whereConditions)) {
            String where = whereConditions.trim();
            // A fragment starting with "and " or "or " is appended as written; anything else is
            // wrapped, so "x = 1" becomes " and (x = 1)", while an "or" fragment combines with all
            // the conditions before it by JPQL precedence.
            if (StringUtils.startsWithIgnoreCase(where, "and ") || StringUtils.startsWithIgnoreCase(where, "or ")) {
                jpql.append(' ').append(where);
            } else {
                jpql.append(" and (").append(where).append(')');
            }
        }
    }

    private static void appendOrder(StringBuilder jpql, String alias, String sortField, SortOrder sortOrder) {
        // No ordering is added when the field is blank or the order is UNSORTED; any order other
        // than DESCENDING sorts ascending.
        if (StringUtils.isNotBlank(sortField) && sortOrder != SortOrder.UNSORTED) {
            jpql.append(" order by ").append(path(alias, sortField))
                    .append(sortOrder == SortOrder.DESCENDING ? " desc" : " asc");
        }
    }

    private static String path(String alias, String field) {
        String trimmed = field.trim();
        // Example: path("r", "o.name") and path("r", "name") both give "r.name"; only the "o."
        // prefix is stripped, so "r.name" would become "r.r.name".
        if (trimmed.startsWith(ALIAS + ".")) {
            trimmed = trimmed.substring(ALIAS.length() + 1);
        }
        return alias + "." + trimmed;
    }

    private List<T> page(String jpql, Map<String, Object> values, Map<String, Object> parameters, int first, int pageSize) {
        TypedQuery<T> query = entityManager.createQuery(jpql, entityClass);
        bind(query, values);
        // Caller parameters bind after the generated ones, so a caller key named like filter0
        // replaces that value.
        bind(query, parameters);
        // A first or pageSize of zero or less leaves the query unbounded at that end; a pageSize
        // of 0 returns every matching row.
        if (first > 0) {
            query.setFirstResult(first);
        }
        if (pageSize > 0) {
            query.setMaxResults(pageSize);
        }
        return query.getResultList();
    }

    private Long count(String jpql, Map<String, Object> values, Map<String, Object> parameters) {
        TypedQuery<Long> query = entityManager.createQuery(jpql, Long.class);
        bind(query, values);
        bind(query, parameters);
        // A count query always yields one number, even when nothing matches, so getSingleResult
        // does not fail for lack of rows.
        return query.getSingleResult();
    }

    protected static void bind(TypedQuery<?> query, Map<String, Object> parameters) {
        if (parameters != null) {
            for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                // Every key must name a parameter in the query, because JPA rejects unknown
                // parameter names.
                query.setParameter(parameter.getKey(), parameter.getValue());
            }
        }
    }
}
