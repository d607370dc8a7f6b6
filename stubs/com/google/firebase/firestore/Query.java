// Stand-in for Firebase Firestore (not served): a query over one collection of the in-process store,
// honouring whereEqualTo, orderBy, startAfter and limit.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Evaluates each query by rerunning it in memory over all of the collection's documents, so no
 * query ever needs an index here, unlike Firestore.
 */
public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<String> filterFields = new ArrayList<>();
    private final List<Object> filterValues = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> orderDirections = new ArrayList<>();
    private DocumentSnapshot cursor;
    private long limit = -1;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(firestore, path);
        query.filterFields.addAll(filterFields);
        query.filterValues.addAll(filterValues);
        query.orderFields.addAll(orderFields);
        query.orderDirections.addAll(orderDirections);
        query.cursor = cursor;
        query.limit = limit;
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = copy();
        query.filterFields.add(field);
        query.filterValues.add(FirebaseFirestore.copy(value));
        return query;
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orderFields.add(field);
        query.orderDirections.add(direction);
        return query;
    }

    /** Starts after the snapshot's position in this query's order (its orderBy values, then its id). */
    public Query startAfter(DocumentSnapshot snapshot) {
        if (!snapshot.exists()) {
            throw new IllegalArgumentException("Can't use a DocumentSnapshot that doesn't exist for startAfter().");
        }
        Query query = copy();
        query.cursor = snapshot;
        return query;
    }

    /**
     * Any value is accepted here, while Firestore throws for a limit that is not positive: 0 gives
     * an empty result, and a negative limit means no limit because run() only cuts when limit >=
     * 0.
     */
    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.completed(new QuerySnapshot(run(), Collections.<QueryDocumentSnapshot>emptyList()));
    }

    /** Fires at once with the current result, then whenever the result gains, loses or changes a document. */
    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        return firestore.listen(new FirebaseFirestore.Watch() {
            private List<QueryDocumentSnapshot> last;

            @Override
            Runnable refresh() {
                List<QueryDocumentSnapshot> now = run();
                final QuerySnapshot snapshot = new QuerySnapshot(now,
                        last == null ? Collections.<QueryDocumentSnapshot>emptyList() : last);
                if (last != null && snapshot.getDocumentChanges().isEmpty()) return null;
                last = now;
                return () -> listener.onEvent(snapshot, null);
            }
        });
    }

    List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> result = firestore.documentsOf(path);
        for (Iterator<QueryDocumentSnapshot> it = result.iterator(); it.hasNext(); ) {
            if (!matches(it.next())) it.remove();
        }
        Collections.sort(result, this::compare);
        if (cursor != null) {
            while (!result.isEmpty() && compare(result.get(0), cursor) <= 0) result.remove(0);
        }
        if (limit >= 0 && result.size() > limit) result = new ArrayList<>(result.subList(0, (int) limit));
        return result;
    }

    /** Equality filters need the field present and equal; ordered fields must be present. */
    private boolean matches(DocumentSnapshot document) {
        for (int i = 0; i < filterFields.size(); i++) {
            String field = filterFields.get(i);
            if (!document.contains(field) || !equal(document.get(field), filterValues.get(i))) return false;
        }
        for (String field : orderFields) {
            if (!document.contains(field)) return false;
        }
        return true;
    }

    /** Orders by each orderBy field, then by document id in the direction of the last orderBy. */
    private int compare(DocumentSnapshot a, DocumentSnapshot b) {
        Direction direction = Direction.ASCENDING;
        for (int i = 0; i < orderFields.size(); i++) {
            direction = orderDirections.get(i);
            int result = compareValues(a.get(orderFields.get(i)), b.get(orderFields.get(i)));
            if (result != 0) return direction == Direction.DESCENDING ? -result : result;
        }
        int result = a.getId().compareTo(b.getId());
        return direction == Direction.DESCENDING ? -result : result;
    }

    private static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compareValues(a, b) == 0;
        return Objects.equals(a, b);
    }

    /** Firestore's order of types: null, booleans, numbers, dates, strings, then anything else. */
    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Date) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    /**
     * Arrays, maps and every other type share the last rank and compare as equal here, while
     * Firestore orders them by type and then by content; NaN also sorts after every other number
     * here, though Firestore puts it first.
     */
    private static int compareValues(Object a, Object b) {
        int result = Integer.compare(rank(a), rank(b));
        if (result != 0) return result;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Date) return ((Date) a).compareTo((Date) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }
}
