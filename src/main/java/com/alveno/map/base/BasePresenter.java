package com.alveno.map.base;

import com.alveno.location.xunjimap.utils.IpsException;
import com.parse.ParseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A presenter: it runs the queries and reports to its view while the view is attached.
 */
public abstract class BasePresenter<V extends BaseView> {
    private V view;

    public void attachView(V view) {
        // There is one view at a time; attaching replaces the previous one.
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public boolean isViewAttached() {
        return view != null;
    }

    public V getView() {
        return view;
    }

    /**
     * Reports a failed query to the view. A cache miss only means that the network answer of a
     * cache-then-network query is still to come, so it is not reported.
     */
    protected void onError(ParseException e) {
        if (e.getCode() != ParseException.CACHE_MISS && isViewAttached()) {
            getView().showError(new IpsException(e.getCode(), e.getMessage()));
        }
    }

    /** A spoken or stored keyword as a search term: without spaces and punctuation. */
    public String normalizeKeyword(String keyword) {
        // \p{P} matches any punctuation and \s any whitespace: "Gate 3, B1" becomes "Gate3B1".
        return keyword.replaceAll("[\\p{P}\\s]", "");
    }

    /**
     * Creates the presenter that a screen names as the type argument of its base class, and
     * attaches the screen to it.
     */
    @SuppressWarnings("unchecked")
    static <P extends BasePresenter> P createFor(Object screen) {
        Type type = screen.getClass().getGenericSuperclass();
        // Walks up the superclasses until one names a class as its first type argument; a type
        // variable there is skipped. If none does, the walk reaches Object and throws a
        // NullPointerException.
        while (!(type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] instanceof Class)) {
            Type raw = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
            type = ((Class<?>) raw).getGenericSuperclass();
        }
        Class<?> presenterClass = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
        try {
            // The presenter needs an accessible no-argument constructor. Otherwise the reflection
            // error is rethrown as IllegalStateException.
            P presenter = (P) presenterClass.newInstance();
            presenter.attachView((BaseView) screen);
            return presenter;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
