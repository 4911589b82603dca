package com.jalvilia.rapiddeploy.repository.event;

import java.lang.reflect.Method;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map.Entry;

import jakarta.inject.Named;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The audit events: who created, updated or deleted which object, and when.
 */
@Named("eventRecordRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class EventRecordRepository extends JpaBase<EventRecord> {

    /**
     * Order matters: the first getter that returns non-null wins. An object with both a name and
     * an id is recorded by its name.
     */
    private static final String[] NAME_GETTERS = { "getName", "getDisplayname", "getId" };

    public EventRecordRepository() {
        super(EventRecord.class);
    }

    /**
     * Records what the signed-in user did to the object.
     */
    public void insertEventRecord(Object object, EventRecord.Type type, EventRecord.Status status) {
        // With no authentication in the security context, the event is recorded with a null user.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        insertEventRecord(authentication != null ? authentication.getName() : null, object, type, status);
    }

    /**
     * Records what the user did to the object: its class, its name (or id) and its description.
     */
    public void insertEventRecord(String userName, Object object, EventRecord.Type type, EventRecord.Status status) {
        // For a null object, class and name are null, while the description is the text "null"
        // from String.valueOf.
        insert(new EventRecord(userName, type, status, object != null ? object.getClass().getSimpleName() : null,
                nameOf(object), String.valueOf(object)));
    }

    /**
     * Deletes the events recorded before that date.
     *
     * @return the number of events deleted
     */
    public int purgeEvents(Date date) {
        // Strictly earlier: events at exactly the date are kept. A JPQL bulk delete does not
        // update entities already loaded in the persistence context.
        return entityManager.createQuery("delete from EventRecord e where e.eventDate < :date").setParameter("date", date)
                .executeUpdate();
    }

    /**
     * @return the number of events of each user since that date, the most active user first
     */
    public List<Entry<String, Long>> queryUserActivity(Date since) {
        List<Entry<String, Long>> activity = new ArrayList<>();
        // Events without a user are not counted. Ties in the count are broken by user name, so the
        // order is stable.
        for (Object[] row : entityManager.createQuery("select e.userName, count(e) from EventRecord e"
                + " where e.eventDate >= :since and e.userName is not null group by e.userName order by count(e) desc, e.userName",
                Object[].class).setParameter("since", since).getResultList()) {
            activity.add(new SimpleEntry<>((String) row[0], (Long) row[1]));
        }
        return activity;
    }

    private static String nameOf(Object object) {
        if (object == null) {
            return null;
        }
        for (String getter : NAME_GETTERS) {
            try {
                // getMethod sees only public methods, inherited ones included. A missing getter or
                // one that throws moves on to the next name.
                Method method = object.getClass().getMethod(getter);
                Object value = method.invoke(object);
                if (value != null) {
                    return String.valueOf(value);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // no such name: try the next one
            }
        }
        // None of the getters gave a value, so the object's own text is used as its name.
        return String.valueOf(object);
    }
}
