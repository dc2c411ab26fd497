-- Picondo schema. Dates are stored as TEXT 'yyyy-MM-dd', times as 'HH:mm:ss' and date-times as
-- 'yyyy-MM-ddTHH:mm:ss' (UTC). The tables whose new id is read back with getGeneratedKeys keep
-- id INTEGER PRIMARY KEY, so that the id is the rowid.

CREATE TABLE contest_type (
    id           TEXT    NOT NULL PRIMARY KEY,
    description  TEXT    NOT NULL,
    user_defined INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE contest (
    id              INTEGER PRIMARY KEY AUTOINCREMENT,
    contest_type_id TEXT REFERENCES contest_type(id),
    operator        TEXT,
    band            TEXT,
    power           TEXT,
    mode            TEXT,
    overlay         TEXT,
    station         TEXT,
    assisted        TEXT,
    time_category   TEXT,
    transmitter     TEXT,
    operators       TEXT,
    soapbox         TEXT,
    options         TEXT,
    certificate     INTEGER,
    claimed_score   INTEGER,
    club            TEXT,
    location        TEXT,
    address         TEXT,
    off_time        TEXT,
    created_at      TEXT,
    updated_at      TEXT
);
CREATE INDEX idx_contest_type ON contest(contest_type_id);

CREATE TABLE logbook (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    name        TEXT NOT NULL UNIQUE COLLATE NOCASE,
    profile_id  INTEGER DEFAULT 0,
    activity_id INTEGER REFERENCES contest(id),
    created_at  TEXT,
    updated_at  TEXT
);

CREATE TABLE qso (
    id                        INTEGER PRIMARY KEY AUTOINCREMENT,
    call                      TEXT,
    rst_sent                  TEXT,
    rst_rcvd                  TEXT,
    qso_date                  TEXT,
    time_on                   TEXT,
    freq                      TEXT,
    mode                      TEXT,
    qso_date_off              TEXT,
    time_off                  TEXT,
    gridsquare                TEXT,
    band                      TEXT,
    sub_mode                  TEXT,
    station_callsign          TEXT,
    tx_pwr                    INTEGER,
    comment                   TEXT,
    name                      TEXT,
    operator                  TEXT,
    prop_mode                 TEXT,
    xota_id                   INTEGER,
    my_xota_ref               TEXT,
    xota_ref                  TEXT,
    srx                       INTEGER,
    stx                       INTEGER,
    srx_string                TEXT,
    stx_string                TEXT,
    qth                       TEXT,
    country                   TEXT,
    cqz                       INTEGER,
    ituz                      INTEGER,
    my_antenna                TEXT,
    my_rig                    TEXT,
    my_name                   TEXT,
    my_itu_zone               INTEGER,
    my_cq_zone                INTEGER,
    my_gridsquare             TEXT,
    my_country                TEXT,
    my_city                   TEXT,
    my_dxcc                   INTEGER,
    dxcc                      INTEGER,
    service_one_upload        INTEGER,
    service_one_upload_date   TEXT,
    service_two_upload        INTEGER,
    service_two_upload_date   TEXT,
    service_three_upload      INTEGER,
    service_three_upload_date TEXT,
    service_four_upload       INTEGER,
    service_four_upload_date  TEXT,
    qsl_card                  INTEGER,
    qsl_card_date             TEXT,
    state                     TEXT,
    profile_id                INTEGER NOT NULL DEFAULT 0,
    activity_id               INTEGER REFERENCES contest(id),
    logbook_id                INTEGER REFERENCES logbook(id),
    created_at                TEXT,
    updated_at                TEXT
);
CREATE INDEX idx_qso_logbook ON qso(logbook_id);
CREATE INDEX idx_qso_dupkey ON qso(call, qso_date, time_on, freq, mode);
CREATE INDEX idx_qso_datetime ON qso(qso_date, time_on);
CREATE INDEX idx_qso_myref ON qso(my_xota_ref);
CREATE INDEX idx_qso_activity ON qso(activity_id);
CREATE INDEX idx_qso_dxcc ON qso(dxcc);

CREATE TABLE announcement (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    identifier INTEGER,
    content    TEXT NOT NULL,
    actioned   INTEGER,
    status     TEXT,
    created_at TEXT NOT NULL,
    updated_at TEXT
);
CREATE INDEX idx_announcement_identifier ON announcement(identifier);

CREATE TABLE ml_observation (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    tracker_type   TEXT    NOT NULL,
    feature_vector TEXT    NOT NULL,
    outcome        INTEGER NOT NULL,
    created_at     TEXT    NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);
CREATE INDEX idx_ml_observation_tracker ON ml_observation(tracker_type, created_at);

CREATE TABLE ml_tracker_state (
    tracker_type TEXT NOT NULL PRIMARY KEY,
    state_data   TEXT NOT NULL,
    updated_at   TEXT
);

-- Reference tables refreshed from downloads: every column may be NULL, since a refresh copies the
-- rows through a temporary table that keeps no defaults; numeric columns keep numeric affinity.
CREATE TABLE pota (
    reference     TEXT,
    name          TEXT,
    active        INTEGER,
    entity_id     INTEGER,
    location_desc TEXT,
    latitude      REAL,
    longitude     REAL,
    grid          TEXT
);
CREATE INDEX idx_pota_reference ON pota(reference);

CREATE TABLE sota (
    summit_code      TEXT,
    association_name TEXT,
    region_name      TEXT,
    summit_name      TEXT,
    alt_m            INTEGER,
    alt_ft           INTEGER,
    grid_ref1        REAL,
    grid_ref2        REAL,
    longitude        REAL,
    latitude         REAL,
    points           INTEGER,
    bonus_points     INTEGER,
    valid_from       TEXT,
    valid_to         TEXT,
    activation_count INTEGER,
    activation_date  TEXT,
    activation_call  TEXT
);
CREATE INDEX idx_sota_summit_code ON sota(summit_code);

CREATE TABLE wwff (
    reference     TEXT,
    status        TEXT,
    name          TEXT,
    program       TEXT,
    dxcc          TEXT,
    state         TEXT,
    county        TEXT,
    continent     TEXT,
    iota          TEXT,
    iaru_locator  TEXT,
    latitude      REAL,
    longitude     REAL,
    iucn_cat      TEXT,
    valid_from    TEXT,
    valid_to      TEXT,
    notes         TEXT,
    last_mod      TEXT,
    change_log    TEXT,
    review_flag   INTEGER,
    special_flags TEXT,
    website       TEXT,
    country       TEXT,
    region        TEXT,
    dxcc_enum     INTEGER,
    qso_count     INTEGER,
    last_act      TEXT
);
CREATE INDEX idx_wwff_reference ON wwff(reference);

CREATE TABLE country (
    id         INTEGER PRIMARY KEY,
    name       TEXT    NOT NULL COLLATE NOCASE,
    code       TEXT,
    continent  TEXT,
    itu_region INTEGER,
    itu_zone   INTEGER,
    cq_zone    INTEGER,
    dxcc       INTEGER NOT NULL UNIQUE
);
CREATE INDEX idx_country_code ON country(code);
CREATE INDEX idx_country_name ON country(name);

CREATE TABLE rig (
    id     INTEGER PRIMARY KEY,
    number TEXT NOT NULL,
    source TEXT NOT NULL,
    model  TEXT NOT NULL
);
CREATE INDEX idx_rig_source_model ON rig(source, model);

CREATE TABLE locator (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    callsign   TEXT NOT NULL,
    gridsquare TEXT NOT NULL
);
CREATE INDEX idx_locator_callsign ON locator(callsign);

INSERT INTO logbook (id, name, profile_id, activity_id, created_at, updated_at)
VALUES (1, 'Default', 0, NULL, strftime('%Y-%m-%dT%H:%M:%S', 'now'), strftime('%Y-%m-%dT%H:%M:%S', 'now'));

-- Built-in contest types; the id is the Cabrillo CONTEST: name.
INSERT INTO contest_type (id, description, user_defined) VALUES
    ('AP-SPRINT', 'Asia-Pacific Sprint', 0),
    ('ARRL-10', 'ARRL 10 Meter Contest', 0),
    ('ARRL-10-GHZ', 'ARRL 10 GHz and Up Contest', 0),
    ('ARRL-160', 'ARRL 160 Meter Contest', 0),
    ('ARRL-222', 'ARRL 222 MHz and Up Distance Contest', 0),
    ('ARRL-DIGI', 'ARRL International Digital Contest', 0),
    ('ARRL-DX-CW', 'ARRL International DX Contest CW', 0),
    ('ARRL-DX-SSB', 'ARRL International DX Contest SSB', 0),
    ('ARRL-EME', 'ARRL EME Contest', 0),
    ('ARRL-FD', 'ARRL Field Day', 0),
    ('ARRL-RR-CW', 'ARRL Rookie Roundup CW', 0),
    ('ARRL-RR-RTTY', 'ARRL Rookie Roundup RTTY', 0),
    ('ARRL-RR-SSB', 'ARRL Rookie Roundup SSB', 0),
    ('ARRL-RTTY', 'ARRL RTTY Roundup', 0),
    ('ARRL-SCR', 'ARRL School Club Roundup', 0),
    ('ARRL-SS-CW', 'ARRL November Sweepstakes CW', 0),
    ('ARRL-SS-SSB', 'ARRL November Sweepstakes SSB', 0),
    ('ARRL-UHF-AUG', 'ARRL August UHF Contest', 0),
    ('ARRL-VHF-JAN', 'ARRL January VHF Contest', 0),
    ('ARRL-VHF-JUN', 'ARRL June VHF Contest', 0),
    ('ARRL-VHF-SEP', 'ARRL September VHF Contest', 0),
    ('BARTG-RTTY', 'BARTG HF RTTY Contest', 0),
    ('BARTG-SPRINT', 'BARTG Sprint Contest', 0),
    ('CQ-160-CW', 'CQ World Wide 160 Meter Contest CW', 0),
    ('CQ-160-SSB', 'CQ World Wide 160 Meter Contest SSB', 0),
    ('CQ-M', 'CQ-M International DX Contest', 0),
    ('CQ-VHF', 'CQ World Wide VHF Contest', 0),
    ('CQ-WPX-CW', 'CQ World Wide WPX Contest CW', 0),
    ('CQ-WPX-RTTY', 'CQ World Wide WPX Contest RTTY', 0),
    ('CQ-WPX-SSB', 'CQ World Wide WPX Contest SSB', 0),
    ('CQ-WW-CW', 'CQ World Wide DX Contest CW', 0),
    ('CQ-WW-RTTY', 'CQ World Wide RTTY DX Contest', 0),
    ('CQ-WW-SSB', 'CQ World Wide DX Contest SSB', 0),
    ('DARC-WAEDC-CW', 'DARC WAE DX Contest CW', 0),
    ('DARC-WAEDC-RTTY', 'DARC WAE DX Contest RTTY', 0),
    ('DARC-WAEDC-SSB', 'DARC WAE DX Contest SSB', 0),
    ('DARC-WAG', 'DARC Worked All Germany Contest', 0),
    ('DL-DX-RTTY', 'DL-DX RTTY Contest', 0),
    ('DRCG-WW-RTTY', 'DRCG World Wide RTTY Contest', 0),
    ('EA-MAJESTAD-CW', 'EA S.M. El Rey de Espana Contest CW', 0),
    ('EA-MAJESTAD-SSB', 'EA S.M. El Rey de Espana Contest SSB', 0),
    ('EA-RTTY', 'EA RTTY Contest', 0),
    ('EU-HF', 'European HF Championship', 0),
    ('HA-DX', 'Hungarian DX Contest', 0),
    ('HELVETIA', 'Helvetia Contest', 0),
    ('IARU-HF', 'IARU HF World Championship', 0),
    ('JIDX-CW', 'Japan International DX Contest CW', 0),
    ('JIDX-SSB', 'Japan International DX Contest SSB', 0),
    ('NA-SPRINT-CW', 'North American Sprint CW', 0),
    ('NA-SPRINT-RTTY', 'North American Sprint RTTY', 0),
    ('NA-SPRINT-SSB', 'North American Sprint SSB', 0),
    ('NAQP-CW', 'North American QSO Party CW', 0),
    ('NAQP-RTTY', 'North American QSO Party RTTY', 0),
    ('NAQP-SSB', 'North American QSO Party SSB', 0),
    ('NEQP', 'New England QSO Party', 0),
    ('OCEANIA-DX-CW', 'Oceania DX Contest CW', 0),
    ('OCEANIA-DX-SSB', 'Oceania DX Contest SSB', 0),
    ('OK-OM-DX', 'OK-OM DX Contest', 0),
    ('RAC-CANADA-DAY', 'RAC Canada Day Contest', 0),
    ('RAC-WINTER', 'RAC Winter Contest', 0),
    ('RDAC', 'Russian District Award Contest', 0),
    ('RDXC', 'Russian DX Contest', 0),
    ('RSGB-IOTA', 'RSGB Islands on the Air Contest', 0),
    ('SAC-CW', 'Scandinavian Activity Contest CW', 0),
    ('SAC-SSB', 'Scandinavian Activity Contest SSB', 0),
    ('SPDX', 'SP DX Contest', 0),
    ('STEW-PERRY', 'Stew Perry Topband Distance Challenge', 0),
    ('TARA-RTTY', 'TARA RTTY Melee', 0),
    ('UBA-DX-CW', 'UBA DX Contest CW', 0),
    ('UBA-DX-SSB', 'UBA DX Contest SSB', 0),
    ('UK-DX', 'UK DX Contest', 0),
    ('WW-DIGI', 'World Wide Digi DX Contest', 0);
