/*
 * Loads point-of-interest genres and POIs of a mapping project from Parse and feeds them to a
 * SearchView as icon genres, hot genres, grouped tag lists and search results. Each public entry
 * starts asynchronous queries whose callbacks chain further queries: a project lookup leads to a
 * query on its genre relation, and a synonym lookup leads to a POI name search. Several queries
 * use the cache-then-network policy, so their callbacks can run twice, and the shared icons and
 * tags lists are cleared before each rebuild. Every failed query goes to onError, and nothing
 * reaches the view for it.
 */
package com.alveno.map.presenter;

import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.bean.LocationRegionIconData;
import com.alveno.location.xunjimap.model.bean.LocationRegionTagData;
import com.alveno.location.xunjimap.model.parse.POI;
import com.alveno.location.xunjimap.model.parse.POIGenre;
import com.alveno.location.xunjimap.model.parse.Project;
import com.alveno.location.xunjimap.model.parse.Synonym;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.map.base.BasePresenter;
import com.alveno.map.presenter.contract.SearchView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class GenrePresenter extends BasePresenter<SearchView> {
    /**
     * Shared by onHotGenresLoaded and onIconGenresLoaded. Both clear and refill this same list and
     * pass it to the view, so whichever callback runs later replaces what the other built.
     */
    private List<LocationRegionIconData> icons = new ArrayList<>();
    /**
     * Rebuilt by onGenreTagsLoaded, with one entry per run of consecutive POIs that share a genre
     * name.
     */
    private List<LocationRegionTagData> tags = new ArrayList<>();

    /**
     * Starts two independent loads whose results can arrive in either order. The first is the
     * project lookup, which leads to the icon genres shown through showGenres. The second fetches
     * the project's POIs whose genre is visible and not an icon; these are grouped into tags for
     * showTags.
     */
    public void loadGenreTags(final String projectId) {
        ParseQuery<Project> query = ParseQuery.getQuery(Project.class);
        query.include("genre").orderByAscending("order").setLimit(1000);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.getInBackground(projectId, (Project project, ParseException e1) -> onProjectForIcons(project, e1));
        ParseObject project = ParseObject.createWithoutData("MappingProject", projectId);
        ParseQuery<POI> query1 = ParseQuery.getQuery(POI.class).whereEqualTo("project", project).whereNotEqualTo("genre", null)
                .include("genre").setLimit(1000);
        ParseQuery<POIGenre> genreParseQuery = ParseQuery.getQuery(POIGenre.class);
        genreParseQuery.whereEqualTo("isIcon", false).whereNotEqualTo("visible", false);
        // Ordering by the genre pointer keeps the POIs of one genre next to each other, which the
        // grouping in onGenreTagsLoaded relies on.
        query1.whereMatchesQuery("genre", genreParseQuery)
                .orderByAscending("genre")
                .setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK)
                .findInBackground((List<POI> list, ParseException e) -> onGenreTagsLoaded(list, e));
    }

    /**
     * Only the project lookup happens here; onProjectForHot then queries the hot genres of the
     * project's genre relation.
     */
    public void loadProjectGenres(final String projectId) {
        ParseQuery<Project> query = ParseQuery.getQuery(Project.class);
        query.include("genre").orderByAscending("order");
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.getInBackground(projectId, (Project project, ParseException e1) -> onProjectForHot(project, e1));
    }

    private void onHotGenresLoaded(List<POIGenre> list, ParseException e) {
        if (e != null) {
            onError(e);
        } else {
            icons.clear();
            // names and icons are built in the same order, so names.get(i) is the name of
            // icons.get(i).
            List<String> names = new ArrayList<>();
            for (POIGenre genre : list) {
                names.add(genre.getName());
                LocationRegionIconData regionIconData = new LocationRegionIconData();
                regionIconData.setObjectId(genre.getObjectId());
                regionIconData.setName(genre.getName());
                regionIconData.setType(genre.getType());
                regionIconData.setSubtype(genre.getSubtype());
                regionIconData.setIconUrl(genre.getIconUrl());
                regionIconData.setOrder(genre.getOrder());
                regionIconData.setUseMap(genre.useMap());
                icons.add(regionIconData);
            }
            if (isViewAttached()) {
                getView().showHotTags(names, icons);
            }
        }
    }

    /**
     * Converts the POIs of one genre to display entries, keeping the query's floor-then-name
     * order, and returns them together with the genre that was asked for.
     */
    private void onPoisByGenreLoaded(LocationRegionIconData data, List<POI> list, ParseException e) {
        if (e != null) {
            onError(e);
            return;
        }
        ArrayList<LocationRegionData> pois = new ArrayList<>();
        for (POI poi : list) {
            pois.add(new LocationRegionData(poi.getName(), poi.getFloorName(), poi.getLongitude(), poi.getLatitude()));
        }
        if (isViewAttached()) {
            getView().onGenreResult(data, pois);
        }
    }

    private void onIconGenresLoaded(List<POIGenre> list, ParseException e) {
        if (e != null) {
            onError(e);
        } else {
            icons.clear();
            for (POIGenre genre : list) {
                LocationRegionIconData regionData = new LocationRegionIconData();
                regionData.setObjectId(genre.getObjectId());
                regionData.setName(genre.getName());
                regionData.setType(genre.getType());
                regionData.setSubtype(genre.getSubtype());
                regionData.setIconUrl(genre.getIconUrl());
                regionData.setOrder(genre.getOrder());
                regionData.setUseMap(genre.useMap());
                icons.add(regionData);
            }
            if (isViewAttached()) {
                getView().showGenres(icons);
            }
        }
    }

    private void onProjectForHot(Project project, ParseException e) {
        if (e != null) {
            onError(e);
        } else {
            // Queries the project's genre relation for genres flagged hot, in ascending order
            // value.
            ParseQuery<POIGenre> query = project.getGenres().getQuery()
                    .whereEqualTo("hot", true).orderByAscending("order")
                    .setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.findInBackground((List<POIGenre> list, ParseException e1) -> onHotGenresLoaded(list, e1));
        }
    }

    /**
     * Resolves the keyword to its synonym list first and only then searches POI names.
     * categoryPois is a local list that is also matched against those names once the server
     * results arrive.
     */
    public void searchBySynonym(String projectId, String keyword, String way, ArrayList<LocationRegionData> categoryPois) {
        final List<String> names = new ArrayList<>();
        ParseQuery<Synonym> query = ParseQuery.getQuery(Synonym.class);
        // The same key is read back as a JSON array, so this equality constraint matches synonym
        // rows whose array contains the keyword, as Parse does for array fields.
        query.whereEqualTo("synonym", keyword);
        query.findInBackground((List<Synonym> list, ParseException e) -> onSynonymsFound(names, keyword, projectId, way, categoryPois, list, e));
    }

    private void onSynonymsFound(List<String> names, String keyword, String projectId, String way, ArrayList categoryPois, List<Synonym> list, ParseException e) {
        if (e != null) {
            onError(e);
        } else {
            // Only the first matching synonym row is used. With no row, or with a row whose array
            // is empty, the search falls back to the keyword itself.
            if (list.size() > 0) {
                Synonym synonym = list.get(0);
                JSONArray jsonArray = synonym.getJSONArray("synonym");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String name = jsonArray.optString(i);
                    names.add(name);
                }
            }
            if (names.size() == 0) {
                names.add(keyword);
            }

            searchByNames(projectId, names, way, categoryPois);
        }
    }

    /**
     * Each name yields three substring queries (as given, upper-cased and lower-cased), all
     * combined with OR, so two names give six subqueries. The first name becomes the keyword
     * reported to the view, which means a found synonym list replaces the typed keyword.
     */
    private void searchByNames(String projectId, List<String> names, String way, ArrayList<LocationRegionData> locations) {
        if (names != null && names.size() != 0) {
            final String keyword = names.get(0);

            ParseObject project = ParseObject.createWithoutData("MappingProject", projectId);
            List<ParseQuery<POI>> queries = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                ParseQuery<POI> query1 = ParseQuery.getQuery(POI.class)
                        .whereEqualTo("project", project).whereContains("name", name);
                ParseQuery<POI> query2 = ParseQuery.getQuery(POI.class)
                        .whereEqualTo("project", project).whereContains("name", name.toUpperCase());
                ParseQuery<POI> query3 = ParseQuery.getQuery(POI.class)
                        .whereEqualTo("project", project).whereContains("name", name.toLowerCase());
                queries.add(query1);
                queries.add(query2);
                queries.add(query3);
            }

            ParseQuery<POI> query = ParseQuery.or(queries);
            query.orderByAscending("floor").findInBackground((List<POI> list, ParseException e) -> onPoisFoundByGenre(locations, names, keyword, way, list, e));
        }
    }

    /**
     * Server POIs come first in the result, followed by the local entries whose name contains any
     * of the names, compared case-insensitively.
     */
    private void onPoisFoundByGenre(ArrayList locations, List names, String keyword, String way, List list, ParseException e) {
        if (e != null) {
            onError(e);
        } else {
            ArrayList<LocationRegionData> pois = new ArrayList<>();
            if (list.size() > 0) {
                for (POI poi : (List<POI>) list) {
                    pois.add(new LocationRegionData(poi.getName(), poi.getFloorName(), poi.getLongitude(), poi.getLatitude()));
                }
            }
            for (LocationRegionData regionData : (ArrayList<LocationRegionData>) locations) {
                for (String name : (List<String>) names) {
                    if (regionData.getName().toUpperCase().contains(name.toUpperCase())) {
                        pois.add(regionData);
                    }
                }
            }
            if (isViewAttached()) {
                getView().onSearchResult(keyword, way, pois);
            }
        }
    }

    private void onProjectForIcons(Project project, ParseException e) {
        if (e != null) {
            onError(e);
        } else {
            // Selects the icon genres: the project's genres flagged isIcon and not hidden, in
            // ascending order value. whereNotEqualTo also lets through genres that have no visible
            // value at all.
            ParseQuery<POIGenre> query = project.getGenres().getQuery().whereEqualTo("isIcon", true)
                    .orderByAscending("order")
                    .whereNotEqualTo("visible", false).setLimit(1000)
                    .setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.findInBackground((List<POIGenre> list, ParseException e1) -> onIconGenresLoaded(list, e1));
        }
    }

    /**
     * Walks the POIs in query order and starts a new tag whenever the genre name differs from the
     * previous POI's. For example, genres Food, Food, Shop give a Food tag with two locations and
     * a Shop tag with one. Each tag's locations, and then the tag list, are sorted by their
     * natural ordering before showTags. An empty result shows an empty tag list.
     */
    private void onGenreTagsLoaded(List<POI> list, ParseException e) {
        if (e != null) {
            onError(e);
        } else {
            tags.clear();
            if (list.size() > 0) {
                List<LocationRegionData> locations = new ArrayList<>();
                POI poi1 = list.get(0);
                POIGenre genre1 = (POIGenre) poi1.getGenre();
                LocationRegionTagData tag = new LocationRegionTagData();
                tag.setName(genre1.getName());
                tag.setType(genre1.getType());
                tag.setUseMap(genre1.useMap());
                tag.setOrder(genre1.getOrder());
                tag.setIconUrl(genre1.getIconUrl());
                LocationRegionData location1 = new LocationRegionData(poi1.getName(), poi1.getFloorName(), poi1.getLongitude(), poi1.getLatitude(), poi1.getOrder());
                locations.add(location1);
                for (int i = 1; i < list.size(); i++) {
                    POI poi2 = list.get(i);
                    POIGenre genre2 = (POIGenre) poi2.getGenre();
                    if (genre1.getName().equals(genre2.getName())) {
                        LocationRegionData locationData = new LocationRegionData(poi2.getName(), poi2.getFloorName(), poi2.getLongitude(), poi2.getLatitude(), poi2.getOrder());
                        locations.add(locationData);
                    } else {
                        // Closes the current tag before the new genre starts; the last open tag is
                        // closed after the loop.
                        Collections.sort(locations);
                        tag.setLocationRegionDatas(locations);
                        tags.add(tag);
                        tag = new LocationRegionTagData();
                        tag.setName(genre2.getName());
                        tag.setType(genre2.getType());
                        tag.setUseMap(genre2.useMap());
                        tag.setOrder(genre2.getOrder());
                        tag.setIconUrl(genre2.getIconUrl());
                        L.e("ddd", "name " + genre2.getName() + "type " + genre2.getType());
                        locations = new ArrayList<>();
                        LocationRegionData location2 = new LocationRegionData(poi2.getName(), poi2.getFloorName(), poi2.getLongitude(), poi2.getLatitude(), poi2.getOrder());
                        locations.add(location2);

                        // Later POIs are compared with this genre, so a name that reappears after
                        // another genre starts a second tag.
                        genre1 = genre2;
                    }
                }
                Collections.sort(locations);
                tag.setLocationRegionDatas(locations);
                tags.add(tag);

                Collections.sort(tags);
            }

            if (isViewAttached()) {
                getView().showTags(tags);
            }
        }
    }

    /**
     * Genres that do not use the map fetch their POIs from the server, ordered by floor then name
     * and capped at 1000. Genres that use the map filter the caller's tempLocations locally and
     * report the result synchronously.
     */
    public void filterPoisByGenre(final String projectId, final LocationRegionIconData data, final ArrayList<LocationRegionData> tempLocations) {
        if (!data.isUseMap()) {
            ParseObject project = ParseObject.createWithoutData("MappingProject", projectId);
            ParseObject poiGenre = ParseObject.createWithoutData("POIGenre", data.getObjectId());
            ParseQuery<POI> query = ParseQuery.getQuery(POI.class).whereEqualTo("project", project).whereEqualTo("genre", poiGenre);
            query.addAscendingOrder("floor");
            query.addAscendingOrder("name").setLimit(1000);
            query.findInBackground((List<POI> list, ParseException e) -> onPoisByGenreLoaded(data, list, e));
        } else {
            ArrayList<LocationRegionData> locations = new ArrayList<>();
            for (LocationRegionData regionData : tempLocations) {
                String type1 = regionData.getType();
                String subtype1 = regionData.getSubtype();

                String type2 = data.getType();
                String subtype2 = data.getSubtype();
                // A location matches when its type equals the genre's and either both subtypes are
                // equal or the genre has no subtype. A genre of type shop with no subtype keeps
                // every shop, while shop/food keeps only shop/food. Locations with a null type
                // never match.
                if (type1 != null && type2 != null && type1.equals(type2) && subtype1 != null && subtype2 != null && subtype1.equals(subtype2)) {
                    locations.add(regionData);
                } else if (type1 != null && type2 != null && type1.equals(type2) && subtype2 == null) {
                    locations.add(regionData);
                }
            }
            if (isViewAttached()) {
                getView().onGenreResult(data, locations);
            }
        }
    }
}
