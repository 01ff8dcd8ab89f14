/*
 * Drives a view pager from a list of entities, using each entity itself as the page key.
 * instantiateItem asks the subclass for a view, adds it to the container and records it in a map
 * from entity to view. isViewFromObject and destroyItem then find the view through that map, and
 * getItemPosition lets a page follow its entity after list edits. The data methods change only the
 * list, so notifyDataSetChanged must follow for the pager to recheck positions. Because the map
 * uses equals and hashCode of T, two equal entities share one entry.
 */
package com.alnelin.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DynamicPagerAdapter<T> extends PagerAdapter {

    private Context context;
    private List<T> data;
    /**
     * Maps each entity key handed to the pager to the page view built for it.
     */
    private Map<T, View> views;

    public DynamicPagerAdapter(Context context) {
        data = new ArrayList<T>();
        views = new HashMap<T, View>();
        this.context = context;
    }

    public DynamicPagerAdapter(Context context, Collection<T> data) {
        this.data = new ArrayList<T>();
        this.views = new HashMap<T, View>();
        this.context = context;
        // The collection's elements are copied into a new list, so later changes to the caller's
        // collection do not reach the adapter.
        this.data.addAll(data);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public T getEntity(int position) {
        return data.get(position);
    }

    protected Context getContext() {
        return context;
    }

    protected List<T> getData() {
        return data;
    }

    public void addEntity(T entity) {
        data.add(entity);
    }

    public void addEntity(T entity, int position) {
        data.add(position, entity);
    }

    public void addEntitys(Collection<T> entities, int position) {
        data.addAll(position, entities);
    }

    public void addEntitys(Collection<T> entities) {
        data.addAll(entities);
    }

    public void removeEntity(T entity) {
        data.remove(entity);
    }

    public void removeEntity(int position) {
        data.remove(position);
    }

    public void removeEntitys(Collection<T> entities) {
        data.removeAll(entities);
    }

    public void clear() {
        data.clear();
    }

    @Override
    public boolean isViewFromObject(View view, Object entity) {
        // The pager passes back the entity that instantiateItem returned, and the check is by
        // identity with the view recorded for it.
        return view == views.get(entity);
    }

    /**
     * An entity still in the data keeps its page at its new position; a removed one loses its page.
     */
    @Override
    public int getItemPosition(Object entity) {
        int position = data.indexOf(entity);
        // For example, after inserting two entities in front of one at index 0, it reports 2 and
        // its page moves.
        return position < 0 ? POSITION_NONE : position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object pager) {
        // The page's view is found through the entity key; if no view was recorded for it, the map
        // yields null.
        container.removeView(views.get(pager));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T entity = getEntity(position);
        View view = instantiateView(container, entity);
        // The pager places its pages by position itself, so the child order does not matter.
        container.addView(view);
        views.put(entity, view);
        // Returning the entity rather than the view is what lets isViewFromObject and
        // getItemPosition work by entity.
        return entity;
    }

    public abstract View instantiateView(ViewGroup container, T entity);

}
