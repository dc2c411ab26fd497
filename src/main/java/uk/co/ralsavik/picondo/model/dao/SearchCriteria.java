/*
 * Holds what a user enters for a search: nine text fields, one per SearchType, plus an optional
 * start and end date. getSearchType and getSearchValue scan the text fields in the same fixed
 * priority order and report the first non-blank one, so only one text criterion is acted on even
 * when several are set. isValid accepts criteria that have such a field or a start date. The
 * nested enum pairs each type with display text, so a chosen label can be turned back into a type.
 */
package uk.co.ralsavik.picondo.model.dao;

import java.time.LocalDate;
import java.util.Objects;

import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * Represents the search criteria input by the user.
 */
public class SearchCriteria {

  /**
   * Each constant's label comes from I18NUtils.get, called once when the enum is initialised, and
   * is kept in text; getFromText matches against these stored strings.
   */
  public enum SearchType {
    CALLSIGN(I18NUtils.get("search.callsign")),
    COMMENT(I18NUtils.get("search.comment")),
    NAME(I18NUtils.get("search.name")),
    BAND(I18NUtils.get("search.band")),
    MODE(I18NUtils.get("search.mode")),
    COUNTRY(I18NUtils.get("search.country")),
    XOTA_REF(I18NUtils.get("search.outdoors")),
    MY_XOTA_REF(I18NUtils.get("search.my_outdoors")),
    CONTEST(I18NUtils.get("search.contest")),
    ;

    private final String text;

    SearchType(String text) {
      this.text = text;
    }

    public String getText() {
      return this.text;
    }

    /**
     * Linear scan comparing exact strings; returns null when no label matches, including when text
     * is null, because equals(null) is false.
     */
    public static SearchType getFromText(String text) {

      for (SearchType t : SearchType.values()) {
        if (t.getText().equals(text)) {
          return t;
        }
      }
      return null;
    }
  }

  private String callsign;
  private String comment;
  private String name;
  private String band;
  private String mode;
  private String country;
  private String xotaRef;
  private String myXotaRef;
  private String contest;
  private LocalDate startDate;
  private LocalDate endDate;

  /**
   * The priority order here is callsign, band, mode, country, name, comment, xota ref, my xota
   * ref, contest, which differs from the enum's declaration order. A field counts only if it is
   * non-null and not blank, so "  " is skipped. Example: band "20m" and mode "CW" with no callsign
   * gives BAND. Returns null when all nine are null or blank.
   */
  public SearchType getSearchType() {

    if (callsign != null && !callsign.isBlank()) {
      return SearchType.CALLSIGN;
    }
    else if (band != null && !band.isBlank()) {
      return SearchType.BAND;
    }
    else if (mode != null && !mode.isBlank()) {
      return SearchType.MODE;
    }
    else if (country != null && !country.isBlank()) {
      return SearchType.COUNTRY;
    }
    else if (name != null && !name.isBlank()) {
      return SearchType.NAME;
    }
    else if (comment != null && !comment.isBlank()) {
      return SearchType.COMMENT;
    }
    else if (xotaRef != null && !xotaRef.isBlank()) {
      return SearchType.XOTA_REF;
    }
    else if (myXotaRef != null && !myXotaRef.isBlank()) {
      return SearchType.MY_XOTA_REF;
    }
    else if (contest != null && !contest.isBlank()) {
      return SearchType.CONTEST;
    }
    
    return null;
  }

  /**
   * Must keep exactly the same checks and order as getSearchType so that the value belongs to the
   * reported type; with band "20m" and mode "CW" this returns "20m". The value is returned as
   * stored, untrimmed.
   */
  public String getSearchValue() {

    if (callsign != null && !callsign.isBlank()) {
      return getCallsign();
    }
    else if (band != null && !band.isBlank()) {
      return getBand();
    }
    else if (mode != null && !mode.isBlank()) {
      return getMode();
    }
    else if (country != null && !country.isBlank()) {
      return getCountry();
    }
    else if (name != null && !name.isBlank()) {
      return getName();
    }
    else if (comment != null && !comment.isBlank()) {
      return getComment();
    }
    else if (xotaRef != null && !xotaRef.isBlank()) {
      return getXotaRef();
    }
    else if (myXotaRef != null && !myXotaRef.isBlank()) {
      return getMyXotaRef();
    }
    else if (contest != null && !contest.isBlank()) {
      return getContest();
    }
    
    return null;
  }

  /**
   * Only the start date decides whether a date range exists; an end date on its own does not count
   * here.
   */
  public boolean hasDateRange() {
    return startDate != null;
  }

  public boolean hasEndDateRange() {
    return endDate != null;
  }

  /**
   * True if a text criterion is present or a start date is set; criteria holding only an end date
   * are not valid.
   */
  public boolean isValid() {
    return (getSearchType() != null || hasDateRange());
  }

  public String getCallsign() {
    return callsign;
  }

  public void setCallsign(String callsign) {
    this.callsign = callsign;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getBand() {
    return band;
  }

  public void setBand(String band) {
    this.band = band;
  }

  public String getMode() {
    return mode;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getXotaRef() {
    return xotaRef;
  }

  public void setXotaRef(String xotaRef) {
    this.xotaRef = xotaRef;
  }

  public String getMyXotaRef() {
    return myXotaRef;
  }

  public void setMyXotaRef(String myXotaRef) {
    this.myXotaRef = myXotaRef;
  }

  public String getContest() {
    return contest;
  }

  public void setContest(String contest) {
    this.contest = contest;
  }

  public LocalDate getStartDate() {
    return startDate;
  }

  public void setStartDate(LocalDate startDate) {
    this.startDate = startDate;
  }

  public LocalDate getEndDate() {
    return endDate;
  }

  public void setEndDate(LocalDate endDate) {
    this.endDate = endDate;
  }

  @Override
  public String toString() {
    // The text shows only the field that getSearchType picks, not every non-null field, and a
    // callsign's value is replaced by "***".
    StringBuilder sb = new StringBuilder("SearchCriteria{");
    // Only include non-null fields
    SearchType type = getSearchType();
    if (type != null) {
      sb.append(type).append("=");
      switch (type) {
        case CALLSIGN:
          sb.append("***");
          break;
        case COMMENT:
          sb.append(comment);
          break;
        case NAME:
          sb.append(name);
          break;
        case BAND:
          sb.append(band);
          break;
        case MODE:
          sb.append(mode);
          break;
        case COUNTRY:
          sb.append(country);
          break;
        case XOTA_REF:
          sb.append(xotaRef);
          break;
        case MY_XOTA_REF:
          sb.append(myXotaRef);
          break;
        case CONTEST:
          sb.append(contest);
          break;
        default:
          break;
      }
    }

    // The ", " separator is added only when something already follows the opening brace.
    if (startDate != null) {
      if (sb.length() > 15) {
        sb.append(", ");
      } // 15 = length of "SearchCriteria{"
      sb.append("startDate=").append(startDate);
    }
    
    if (endDate != null) {
      sb.append(", endDate=").append(endDate);
    }
    
    sb.append("}");
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SearchCriteria that = (SearchCriteria) o;
    // Compares all eleven fields, so two criteria with the same effective search can still differ:
    // a blank string and null are unequal here, although getSearchType treats them alike.
    return Objects.equals(callsign, that.callsign) &&
           Objects.equals(comment, that.comment) &&
           Objects.equals(name, that.name) &&
           Objects.equals(band, that.band) &&
           Objects.equals(mode, that.mode) &&
           Objects.equals(country, that.country) &&
           Objects.equals(xotaRef, that.xotaRef) &&
           Objects.equals(myXotaRef, that.myXotaRef) &&
           Objects.equals(contest, that.contest) &&
           Objects.equals(startDate, that.startDate) &&
           Objects.equals(endDate, that.endDate);
  }

  @Override
  public int hashCode() {
    // Uses the same eleven fields as equals, so equal objects get equal hash codes.
    return Objects.hash(callsign, comment, name, band, mode, country, xotaRef, myXotaRef, contest, startDate, endDate);
  }

}
