/*
 * Holds one immutable callsign lookup record whose fields are all reference types and may be null.
 * Values are collected in the nested Builder through chained setter calls and copied once into the
 * private constructor when build() runs. The Builder is therefore the only way to create an
 * instance, and later builder changes never reach a record already built. Getters hand back the
 * stored values unchanged, and of those values toString shows only the country.
 */
package uk.co.ralsavik.picondo.model.qrz;

/**
 * Has no public constructor; instances come only from Builder.build(), and because every field is
 * final and holds an immutable type, the record cannot change afterwards.
 */
public class Callsign {

    /**
     * Stored as given; nothing trims, upper-cases or validates the call, so two records for one
     * station can differ in case.
     */
    private final String call;
    private final String xref;
    private final String aliases;
    /**
     * Boxed rather than int, so a record built without dxcc(...) keeps null here instead of zero.
     */
    private final Integer dxcc;
    private final String fname;
    private final String name;
    private final String addr1;
    private final String addr2;
    private final String state;
    private final String zip;
    private final String country;
    private final Integer ccode;
    /**
     * Latitude and longitude are independent Double values; one may be set while the other stays
     * null.
     */
    private final Double lat;
    private final Double lon;
    private final String grid;
    private final String county;
    private final String fips;
    private final String land;
    /**
     * Dates are kept as raw strings, so no format is checked and any comparison of them is a
     * string comparison, not a date one.
     */
    private final String efdate;
    private final String expdate;
    private final String pCall;
    private final String licenseClass;
    private final String codes;
    private final String qslmgr;
    private final String email;
    private final String url;
    /**
     * Boxed count; null means it was never supplied, which is distinct from a supplied zero.
     */
    private final Integer uViews;
    private final String bio;
    private final String biodate;
    private final String image;
    private final String imageinfo;
    private final Integer serial;
    private final String moddate;
    private final String msa;
    private final String areaCode;
    private final String timeZone;
    private final Integer gmtOffset;
    private final String dst;
    private final String eqsl;
    private final String mqsl;
    private final Integer cqzone;
    private final Integer ituzone;
    private final Integer born;
    private final String user;
    /**
     * These values are strings, not booleans, so they are kept exactly as supplied and callers
     * must interpret them.
     */
    private final String lotw;
    private final String iota;
    private final String geoloc;
    private final String attn;
    private final String nickname;
    /**
     * Stored as supplied; nothing in this class applies it to name or fname.
     */
    private final String nameFmt;

    /**
     * A new attribute needs a field here, a matching Builder field and setter, and an assignment
     * in this constructor, or it silently stays null in every built record.
     */
    private Callsign(Builder builder) {
        call = builder.call;
        xref = builder.xref;
        aliases = builder.aliases;
        dxcc = builder.dxcc;
        fname = builder.fname;
        name = builder.name;
        addr1 = builder.addr1;
        addr2 = builder.addr2;
        state = builder.state;
        zip = builder.zip;
        country = builder.country;
        ccode = builder.ccode;
        lat = builder.lat;
        lon = builder.lon;
        grid = builder.grid;
        county = builder.county;
        fips = builder.fips;
        land = builder.land;
        efdate = builder.efdate;
        expdate = builder.expdate;
        pCall = builder.pCall;
        licenseClass = builder.licenseClass;
        codes = builder.codes;
        qslmgr = builder.qslmgr;
        email = builder.email;
        url = builder.url;
        uViews = builder.uViews;
        bio = builder.bio;
        biodate = builder.biodate;
        image = builder.image;
        imageinfo = builder.imageinfo;
        serial = builder.serial;
        moddate = builder.moddate;
        msa = builder.msa;
        areaCode = builder.areaCode;
        timeZone = builder.timeZone;
        gmtOffset = builder.gmtOffset;
        dst = builder.dst;
        eqsl = builder.eqsl;
        mqsl = builder.mqsl;
        cqzone = builder.cqzone;
        ituzone = builder.ituzone;
        born = builder.born;
        user = builder.user;
        lotw = builder.lotw;
        iota = builder.iota;
        geoloc = builder.geoloc;
        attn = builder.attn;
        nickname = builder.nickname;
        nameFmt = builder.nameFmt;
    }

    /**
     * May be null when the builder never set it; toString masks it regardless of its value.
     */
    public String getCall() {
        return call;
    }

    public String getXref() {
        return xref;
    }

    public String getAliases() {
        return aliases;
    }

    /**
     * Unboxing a null result into int throws NullPointerException, and comparing two results with
     * == checks identity rather than value, so use equals.
     */
    public Integer getDxcc() {
        return dxcc;
    }

    public String getFname() {
        return fname;
    }

    public String getName() {
        return name;
    }

    public String getAddr1() {
        return addr1;
    }

    public String getAddr2() {
        return addr2;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }

    public Integer getCcode() {
        return ccode;
    }

    /**
     * Returns null if lat was never supplied; check before doing arithmetic, which unboxes.
     */
    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public String getGrid() {
        return grid;
    }

    public String getCounty() {
        return county;
    }

    public String getFips() {
        return fips;
    }

    public String getLand() {
        return land;
    }

    public String getEfdate() {
        return efdate;
    }

    public String getExpdate() {
        return expdate;
    }

    /**
     * The getter capitalises the P, while the Builder setter is named pCall(...).
     */
    public String getPCall() {
        return pCall;
    }

    public String getLicenseClass() {
        return licenseClass;
    }

    public String getCodes() {
        return codes;
    }

    public String getQslmgr() {
        return qslmgr;
    }

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }

    public Integer getUViews() {
        return uViews;
    }

    public String getBio() {
        return bio;
    }

    public String getBiodate() {
        return biodate;
    }

    public String getImage() {
        return image;
    }

    public String getImageinfo() {
        return imageinfo;
    }

    public Integer getSerial() {
        return serial;
    }

    public String getModdate() {
        return moddate;
    }

    public String getMsa() {
        return msa;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * The offset is one Integer and dst is a separate string; nothing here combines them into a
     * zone or checks that they agree.
     */
    public Integer getGmtOffset() {
        return gmtOffset;
    }

    public String getDst() {
        return dst;
    }

    public String getEqsl() {
        return eqsl;
    }

    public String getMqsl() {
        return mqsl;
    }

    public Integer getCqzone() {
        return cqzone;
    }

    public Integer getItuzone() {
        return ituzone;
    }

    /**
     * Null when unknown; no range check is applied to the stored value.
     */
    public Integer getBorn() {
        return born;
    }

    public String getUser() {
        return user;
    }

    public String getLotw() {
        return lotw;
    }

    public String getIota() {
        return iota;
    }

    public String getGeoloc() {
        return geoloc;
    }

    public String getAttn() {
        return attn;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNameFmt() {
        return nameFmt;
    }

    /**
     * Only country is formatted in; call and name appear as fixed asterisks whatever their values,
     * and the remaining forty-seven fields are left out.
     */
    @Override
    public String toString() {
        // The %s conversion renders a null country as the text null rather than throwing, so a
        // builder with no country(...) call prints country='null'.
        return String.format("Callsign{call='***', name='*** ***', country='%s'}", country);
    }

    /**
     * Mutable collector with one field per Callsign field; it has no required fields, so build()
     * succeeds even when nothing was set and yields an all-null record.
     */
    public static class Builder {
        /**
         * Every builder field starts as null, and any field left unset carries that null into the
         * built record.
         */
        private String call;
        private String xref;
        private String aliases;
        private Integer dxcc;
        private String fname;
        private String name;
        private String addr1;
        private String addr2;
        private String state;
        private String zip;
        private String country;
        private Integer ccode;
        private Double lat;
        private Double lon;
        private String grid;
        private String county;
        private String fips;
        private String land;
        private String efdate;
        private String expdate;
        private String pCall;
        private String licenseClass;
        private String codes;
        private String qslmgr;
        private String email;
        private String url;
        private Integer uViews;
        private String bio;
        private String biodate;
        private String image;
        private String imageinfo;
        private Integer serial;
        private String moddate;
        private String msa;
        private String areaCode;
        private String timeZone;
        private Integer gmtOffset;
        private String dst;
        private String eqsl;
        private String mqsl;
        private Integer cqzone;
        private Integer ituzone;
        private Integer born;
        private String user;
        private String lotw;
        private String iota;
        private String geoloc;
        private String attn;
        private String nickname;
        private String nameFmt;

        /**
         * Each setter overwrites its field and returns this for chaining; calling one twice keeps
         * the last value, and passing null clears an earlier one.
         */
        public Builder call(String call) {
            this.call = call;
            return this;
        }

        public Builder xref(String xref) {
            this.xref = xref;
            return this;
        }

        public Builder aliases(String aliases) {
            this.aliases = aliases;
            return this;
        }

        public Builder dxcc(Integer dxcc) {
            this.dxcc = dxcc;
            return this;
        }

        public Builder fname(String fname) {
            this.fname = fname;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder addr1(String addr1) {
            this.addr1 = addr1;
            return this;
        }

        public Builder addr2(String addr2) {
            this.addr2 = addr2;
            return this;
        }

        public Builder state(String state) {
            this.state = state;
            return this;
        }

        public Builder zip(String zip) {
            this.zip = zip;
            return this;
        }

        public Builder country(String country) {
            this.country = country;
            return this;
        }

        public Builder ccode(Integer ccode) {
            this.ccode = ccode;
            return this;
        }

        /**
         * Takes a boxed Double, so a caller can pass null explicitly, while a primitive double
         * argument is autoboxed.
         */
        public Builder lat(Double lat) {
            this.lat = lat;
            return this;
        }

        public Builder lon(Double lon) {
            this.lon = lon;
            return this;
        }

        public Builder grid(String grid) {
            this.grid = grid;
            return this;
        }

        public Builder county(String county) {
            this.county = county;
            return this;
        }

        public Builder fips(String fips) {
            this.fips = fips;
            return this;
        }

        public Builder land(String land) {
            this.land = land;
            return this;
        }

        public Builder efdate(String efdate) {
            this.efdate = efdate;
            return this;
        }

        public Builder expdate(String expdate) {
            this.expdate = expdate;
            return this;
        }

        /**
         * Lower-case p here but getPCall() on the record; both classes share the field name pCall.
         */
        public Builder pCall(String pCall) {
            this.pCall = pCall;
            return this;
        }

        public Builder licenseClass(String licenseClass) {
            this.licenseClass = licenseClass;
            return this;
        }

        public Builder codes(String codes) {
            this.codes = codes;
            return this;
        }

        public Builder qslmgr(String qslmgr) {
            this.qslmgr = qslmgr;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * No lower bound is enforced, so a negative count is stored as given.
         */
        public Builder uViews(Integer uViews) {
            this.uViews = uViews;
            return this;
        }

        public Builder bio(String bio) {
            this.bio = bio;
            return this;
        }

        public Builder biodate(String biodate) {
            this.biodate = biodate;
            return this;
        }

        public Builder image(String image) {
            this.image = image;
            return this;
        }

        public Builder imageinfo(String imageinfo) {
            this.imageinfo = imageinfo;
            return this;
        }

        public Builder serial(Integer serial) {
            this.serial = serial;
            return this;
        }

        public Builder moddate(String moddate) {
            this.moddate = moddate;
            return this;
        }

        public Builder msa(String msa) {
            this.msa = msa;
            return this;
        }

        public Builder areaCode(String areaCode) {
            this.areaCode = areaCode;
            return this;
        }

        public Builder timeZone(String timeZone) {
            this.timeZone = timeZone;
            return this;
        }

        /**
         * Integer type, so only whole-number offsets can be stored.
         */
        public Builder gmtOffset(Integer gmtOffset) {
            this.gmtOffset = gmtOffset;
            return this;
        }

        public Builder dst(String dst) {
            this.dst = dst;
            return this;
        }

        public Builder eqsl(String eqsl) {
            this.eqsl = eqsl;
            return this;
        }

        public Builder mqsl(String mqsl) {
            this.mqsl = mqsl;
            return this;
        }

        public Builder cqzone(Integer cqzone) {
            this.cqzone = cqzone;
            return this;
        }

        public Builder ituzone(Integer ituzone) {
            this.ituzone = ituzone;
            return this;
        }

        public Builder born(Integer born) {
            this.born = born;
            return this;
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        public Builder lotw(String lotw) {
            this.lotw = lotw;
            return this;
        }

        public Builder iota(String iota) {
            this.iota = iota;
            return this;
        }

        public Builder geoloc(String geoloc) {
            this.geoloc = geoloc;
            return this;
        }

        public Builder attn(String attn) {
            this.attn = attn;
            return this;
        }

        public Builder nickname(String nickname) {
            this.nickname = nickname;
            return this;
        }

        public Builder nameFmt(String nameFmt) {
            this.nameFmt = nameFmt;
            return this;
        }

        /**
         * Each call creates a fresh Callsign from the current builder state, so one builder can
         * produce several records, each a snapshot taken at its build time.
         */
        public Callsign build() {
            return new Callsign(this);
        }

    }



}
