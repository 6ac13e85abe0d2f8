/*
 * Bean that carries the parameters of a repository text search: the text, whether case matters,
 * whether the text is a regular expression, and a project filter. It has a no-argument constructor
 * and a setter for every field, so it can be filled one property at a time.
 */
package de.lanritro.x4.server.shared.project.rest.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * What a search (or search and replace) in the projects of a repository looks for: a text, taken
 * literally or as a regular expression, with or without regard to case, in the given projects
 * (all projects when none are given).
 */
public class SearchOptions {

  private String searchText;
  private boolean caseSensitive;
  private boolean regularExpression;
  /**
   * Starts empty, which by the class contract means every project is searched.
   */
  private List<String> projects = new ArrayList<>();

  public SearchOptions() {
  }

  public SearchOptions(String searchText, boolean caseSensitive, boolean regularExpression) {
    this.searchText = searchText;
    this.caseSensitive = caseSensitive;
    this.regularExpression = regularExpression;
  }

  public String getSearchText() {
    return searchText;
  }

  public void setSearchText(String searchText) {
    this.searchText = searchText;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public void setCaseSensitive(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }

  public boolean isRegularExpression() {
    return regularExpression;
  }

  public void setRegularExpression(boolean regularExpression) {
    this.regularExpression = regularExpression;
  }

  public List<String> getProjects() {
    // Returns the list this object holds, so adding to it changes these options.
    return projects;
  }

  public void setProjects(List<String> projects) {
    // Keeps the given list rather than a copy, so later changes to it are seen here.
    this.projects = projects;
  }
}
