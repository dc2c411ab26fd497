/*
 * Row for a DXCC listing that holds a flag key, an entity name and a count, which fromCountryCount
 * builds from an ItemCount; it has no setters, so the values do not change after construction.
 */
package uk.co.ralsavik.picondo.view.data;

import uk.co.ralsavik.picondo.model.pojo.ItemCount;

/**
 * Simple data object to represent a country/DXCC entry with flag and count
 */
public class DxccData {
    private String flag;
    private String entity;
    private int count;
    
    public DxccData(String flag, String entity, int count) {
        this.flag = flag;
        this.entity = entity;
        this.count = count;
    }
    
    public String getFlag() {
        return flag;
    }
    
    public String getEntity() {
        return entity;
    }
    
    public int getCount() {
        return count;
    }

    /**
     * The ItemCount code becomes the flag value and its name becomes the entity.
     */
    public static DxccData fromCountryCount(ItemCount cc) {
        return new DxccData(cc.getCode(), cc.getName(), cc.getCount());
    }
}
