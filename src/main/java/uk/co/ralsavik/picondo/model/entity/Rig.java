/*
 * Holds one rig entry, an id plus three text fields, fixed at construction and exposed read-only
 * through getters and toString.
 */
package uk.co.ralsavik.picondo.model.entity;

public class Rig {
    private int id;
    private String number;
    private String source;     //This is the rig manufacturer e.g. ICOM
    private String model;      //This is the rig model e.g. IC-705
    
    /**
     * Each string argument is trimmed once here, so a null number, source or model throws
     * NullPointerException before the object exists.
     */
    public Rig(int id, String number, String source, String model) {
        this.id = id;
        this.number = number.trim();
        this.source = source.trim();
        this.model = model.trim();
    }
       
    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
    
    public String getSource() {
        return source;
    }
    
    public String getModel() {
        return model;
    }
    
    @Override
    public String toString() {
       return "Rig{" +
              "number='" + number + '\'' +
              ", source='" + source + '\'' +
              ", model='" + model + '\'' +
              '}';
    }
}
