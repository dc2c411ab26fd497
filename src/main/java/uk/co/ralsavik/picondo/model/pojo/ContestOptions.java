/*
 * Holds three contest option values, each with a default, and converts the whole object to and
 * from JSON through JsonUtils. A fresh instance starts with "BLANK" in one, two and three, while
 * the three defaults start null.
 */
package uk.co.ralsavik.picondo.model.pojo;

import uk.co.ralsavik.picondo.model.util.JsonUtils;

public class ContestOptions {

    private String one = "BLANK";
    private String two = "BLANK";
    private String three = "BLANK";
    private String oneDefault;
    private String twoDefault;
    private String threeDefault;

    public ContestOptions() {
    }

    public String getOne() {
        return one;
    }

    public void setOne(String one) {
        this.one = one;
    }

    public String getTwo() {
        return two;
    }

    public void setTwo(String two) {
        this.two = two;
    }

    public String getThree() {
        return three;
    }

    public void setThree(String three) {
        this.three = three;
    }

    public String getOneDefault() {
        return oneDefault;
    }

    public void setOneDefault(String oneDefault) {
        this.oneDefault = oneDefault;
    }

    public String getTwoDefault() {
        return twoDefault;
    }

    public void setTwoDefault(String twoDefault) {
        this.twoDefault = twoDefault;
    }

    public String getThreeDefault() {
        return threeDefault;
    }

    public void setThreeDefault(String threeDefault) {
        this.threeDefault = threeDefault;
    }

    /**
     * Any exception from JsonUtils is wrapped in an unchecked RuntimeException that keeps the
     * cause. Callers need no throws clause but should expect a runtime failure on bad input.
     * fromJson below does the same.
     */
    public static String toJson(ContestOptions cos) {

        try {

            return JsonUtils.toJson(cos);

        } catch (Exception ex) {

            throw new RuntimeException(ex);

        }

    }

    public static ContestOptions fromJson(String json) {

        try {

            return JsonUtils.fromJson(json, ContestOptions.class);

        } catch (Exception ex) {

            throw new RuntimeException(ex);

        }

    }

}
