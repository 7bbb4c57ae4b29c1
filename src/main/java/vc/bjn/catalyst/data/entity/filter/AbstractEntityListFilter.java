package vc.bjn.catalyst.data.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters a list of entities one by one. Subclasses need a public no-argument constructor, as
 * callers create them from their class.
 */
public abstract class AbstractEntityListFilter<T> {

	/**
	 * @return a new list holding the filtered form of each entity, in the same order
	 */
	public List<T> filter(List<T> entities) {
		// Empty input gives an empty list; a null list throws NullPointerException. The given list
		// itself is not changed.
		List<T> filtered = new ArrayList<>(entities.size());
		for (T entity : entities) {
			filtered.add(filterEntity(entity));
		}
		return filtered;
	}

	/**
	 * @return the filtered form of the entity, leaving the given one as it is
	 */
	protected abstract T filterEntity(T entity);
}
