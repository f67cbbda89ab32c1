/*
 * Copies the int values of a PrivacyDataPartnerEntity into a flat request object that Gson
 * serializes by reflection, with one int field per value. The constructor is the only place in
 * this code that writes the fields. It calls each matching entity getter once and stores the
 * result in the same-named field. The getters then hand those stored values back to Java callers.
 * The container class in this package wraps an instance in a datapartners field, which puts this
 * whole object under that key in the JSON.
 */
package com.miritec.model_store.privacy_data_partner;

import com.miritec.model_store.base.localstore.PrivacyDataPartnerEntity;

/**
 * Field declarations, constructor assignments and getters run in the same order and match one to
 * one, so laying the three blocks side by side shows a missing entry as a shift. Adding a value
 * takes up to four edits: the entity getter, the field, its assignment and, if Java callers need
 * it, a getter here.
 */
public class PrivacyDataPartnerRequestModel {

    private int advan_research_company;
    private int adobe;
    private int adform;
    private int adsquare;
    private int airsage;
    private int aleatica;
    private int alexander_babbage;
    private int amazon;
    private int amobee;
    /**
     * Declaration order is close to alphabetical but not strict, as around this field. That order
     * at most affects where keys appear in the JSON text, not which keys or values are sent, so a
     * receiver reading by key is unaffected.
     */
    private int att;
    private int appnexus;
    private int areametrics;
    private int arrivalist;
    private int aws;
    private int axonix;
    private int beaconinside;
    private int beintoo;
    /**
     * Each field is a primitive int. It cannot be null and defaults to 0 when never assigned. Gson
     * always writes primitives, so a 0 appears as an explicit key with value 0 rather than being
     * left out.
     */
    private int blis;
    private int bloomberg;
    private int bdex_llc;
    private int camber;
    private int chalk_digital;
    private int cisco;
    private int complimentics;
    private int conversant_europe_ltd;
    private int cuebiq;
    private int datastreamx;
    private int descartes_labs_inc;
    private int drawbridge;
    private int datastraem_group_inc;
    private int exterion;
    private int equifax;
    private int facebook;
    private int factual;
    private int ford;
    private int foursquare;
    private int freckle_iot_ltd;
    private int generali;
    private int geouniq;
    private int geoblink;
    private int gimbal;
    private int google;
    private int gravy_analytics;
    private int groundtruth;
    private int gyana;
    private int here;
    private int hyas;
    private int hyp3r;
    private int iag;
    private int infinia_mobile;
    private int intersection;
    private int inmobi;
    private int inrix;
    private int jll;
    private int jorte;
    private int kantar_media;
    private int liveramp;
    private int locarta;
    private int locomizer;
    private int location_sciences;
    private int loopme;
    private int mapbox;
    private int maxar;
    private int mediamath;
    private int meteo_media;
    private int mediaiq;
    private int miq;
    private int mytraffic;
    private int narritive;
    private int native_touch;
    private int ninthdecimal;
    private int nodle;
    private int omnisci;
    private int on_device_research_limited;
    private int onspot_data;
    private int openx_software_ltd;
    private int oreilly_automotive_stores;
    private int oracle;
    private int pelmorex;
    private int peroni;
    private int pitney_bowes;
    private int place_dashboard;
    private int placed;
    private int placeiq;
    private int placense;
    /**
     * Fields are not final, so the language does not stop reflection, such as Gson reading JSON
     * into this type, from overwriting them later; within this code only the constructor assigns
     * them.
     */
    private int placer;
    private int popertee;
    private int pubmatic;
    private int pushspring;
    private int quadrant;
    private int radiant_solutions;
    private int responsight;
    private int resultsmedia;
    private int roq_ad;
    private int rubicon_project;
    private int s4m;
    private int safegraph;
    private int science_media_group;
    private int sierra_nevada_corporation;
    private int signalframe;
    private int singlespot;
    private int sito_mobile;
    private int skyhook_wireless;
    private int smaato;
    private int statiq;
    private int streetlightdata;
    private int squaremetrics;
    private int systems_and_technology_research;
    private int system2;
    private int talon;
    private int tamoco;
    private int teemo;
    private int telefonice;
    private int thasos_group;
    private int thetradedesk;
    private int the_weather_network;
    private int tiendeo;
    private int ubermedia;
    private int unacast;
    private int upsie;
    private int vectuary;
    private int vertical_scope;
    private int verve;
    private int vistar_media;
    /**
     * This field and the next each end with the name of an earlier field, yet all four are
     * distinct keys with separate entity getters, so nothing here keeps a pair in step or merges
     * their values.
     */
    private int wireless_registry_dba_signalframe;
    private int xad_dba_groundtruth;
    private int xandr;
    private int xmode;
    /**
     * Last field. A new field compiles even without a constructor assignment, and it would then be
     * sent as 0 on every request, indistinguishable from a real 0 copied from the entity.
     */
    private int zeotap;

    /**
     * Takes the entity by reference and reads it in declaration order, calling each getter exactly
     * once. A null entity throws NullPointerException at the first getter call, and any getter
     * that throws aborts construction, so the caller never receives a partly filled request.
     */
    public PrivacyDataPartnerRequestModel(PrivacyDataPartnerEntity privacyDataPartnerEntity) {
        // Example: an entity returning 1 from this getter and 0 from the next leaves 1 and 0 in
        // the first two fields. The JSON then carries those two numbers under the two field names,
        // and nothing converts them to booleans on the way.
        this.advan_research_company = privacyDataPartnerEntity.getAdvan_research_company();
        this.adobe = privacyDataPartnerEntity.getAdobe();
        this.adform = privacyDataPartnerEntity.getAdform();
        this.adsquare = privacyDataPartnerEntity.getAdsquare();
        this.airsage = privacyDataPartnerEntity.getAirsage();
        this.aleatica = privacyDataPartnerEntity.getAleatica();
        this.alexander_babbage = privacyDataPartnerEntity.getAlexander_babbage();
        this.amazon = privacyDataPartnerEntity.getAmazon();
        this.amobee = privacyDataPartnerEntity.getAmobee();
        this.att = privacyDataPartnerEntity.getAtt();
        this.appnexus = privacyDataPartnerEntity.getAppnexus();
        this.areametrics = privacyDataPartnerEntity.getAreametrics();
        this.arrivalist = privacyDataPartnerEntity.getArrivalist();
        this.aws = privacyDataPartnerEntity.getAws();
        this.axonix = privacyDataPartnerEntity.getAxonix();
        this.beaconinside = privacyDataPartnerEntity.getBeaconinside();
        this.beintoo = privacyDataPartnerEntity.getBeintoo();
        this.blis = privacyDataPartnerEntity.getBlis();
        this.bloomberg = privacyDataPartnerEntity.getBloomberg();
        this.bdex_llc = privacyDataPartnerEntity.getBdex_llc();
        this.camber = privacyDataPartnerEntity.getCamber();
        this.chalk_digital = privacyDataPartnerEntity.getChalk_digital();
        this.cisco = privacyDataPartnerEntity.getCisco();
        this.complimentics = privacyDataPartnerEntity.getComplimentics();
        this.conversant_europe_ltd = privacyDataPartnerEntity.getConversant_europe_ltd();
        this.cuebiq = privacyDataPartnerEntity.getCuebiq();
        this.datastreamx = privacyDataPartnerEntity.getDatastreamx();
        this.descartes_labs_inc = privacyDataPartnerEntity.getDescartes_labs_inc();
        this.drawbridge = privacyDataPartnerEntity.getDrawbridge();
        // The compiler checks only that each entity getter exists and yields an int-compatible
        // value; nothing in this code checks whether a field identifier matches the key the
        // receiver expects.
        this.datastraem_group_inc = privacyDataPartnerEntity.getDatastraem_group_inc();
        this.exterion = privacyDataPartnerEntity.getExterion();
        this.equifax = privacyDataPartnerEntity.getEquifax();
        this.facebook = privacyDataPartnerEntity.getFacebook();
        this.factual = privacyDataPartnerEntity.getFactual();
        this.ford = privacyDataPartnerEntity.getFord();
        this.foursquare = privacyDataPartnerEntity.getFoursquare();
        this.freckle_iot_ltd = privacyDataPartnerEntity.getFreckle_iot_ltd();
        this.generali = privacyDataPartnerEntity.getGenerali();
        this.geouniq = privacyDataPartnerEntity.getGeouniq();
        this.geoblink = privacyDataPartnerEntity.getGeoblink();
        this.gimbal = privacyDataPartnerEntity.getGimbal();
        this.google = privacyDataPartnerEntity.getGoogle();
        this.gravy_analytics = privacyDataPartnerEntity.getGravy_analytics();
        this.groundtruth = privacyDataPartnerEntity.getGroundtruth();
        this.gyana = privacyDataPartnerEntity.getGyana();
        this.here = privacyDataPartnerEntity.getHere();
        this.hyas = privacyDataPartnerEntity.getHyas();
        this.hyp3r = privacyDataPartnerEntity.getHyp3r();
        this.iag = privacyDataPartnerEntity.getIag();
        this.infinia_mobile = privacyDataPartnerEntity.getInfinia_mobile();
        this.intersection = privacyDataPartnerEntity.getIntersection();
        this.inmobi = privacyDataPartnerEntity.getInmobi();
        this.inrix = privacyDataPartnerEntity.getInrix();
        this.jll = privacyDataPartnerEntity.getJll();
        this.jorte = privacyDataPartnerEntity.getJorte();
        this.kantar_media = privacyDataPartnerEntity.getKantar_media();
        this.liveramp = privacyDataPartnerEntity.getLiveramp();
        this.locarta = privacyDataPartnerEntity.getLocarta();
        this.locomizer = privacyDataPartnerEntity.getLocomizer();
        this.location_sciences = privacyDataPartnerEntity.getLocation_sciences();
        this.loopme = privacyDataPartnerEntity.getLoopme();
        this.mapbox = privacyDataPartnerEntity.getMapbox();
        this.maxar = privacyDataPartnerEntity.getMaxar();
        this.mediamath = privacyDataPartnerEntity.getMediamath();
        // Assignments have no defaults or fallbacks, so whatever the entity returns, including
        // negative or unexpected ints, reaches the JSON unchanged.
        this.meteo_media = privacyDataPartnerEntity.getMeteo_media();
        this.mediaiq = privacyDataPartnerEntity.getMediaiq();
        this.miq = privacyDataPartnerEntity.getMiq();
        this.mytraffic = privacyDataPartnerEntity.getMytraffic();
        this.narritive = privacyDataPartnerEntity.getNarritive();
        this.native_touch = privacyDataPartnerEntity.getNative_touch();
        this.ninthdecimal = privacyDataPartnerEntity.getNinthdecimal();
        this.nodle = privacyDataPartnerEntity.getNodle();
        this.omnisci = privacyDataPartnerEntity.getOmnisci();
        this.on_device_research_limited = privacyDataPartnerEntity.getOn_device_research_limited();
        this.onspot_data = privacyDataPartnerEntity.getOnspot_data();
        this.openx_software_ltd = privacyDataPartnerEntity.getOpenx_software_ltd();
        this.oreilly_automotive_stores = privacyDataPartnerEntity.getOreilly_automotive_stores();
        this.oracle = privacyDataPartnerEntity.getOracle();
        this.pelmorex = privacyDataPartnerEntity.getPelmorex();
        this.peroni = privacyDataPartnerEntity.getPeroni();
        this.pitney_bowes = privacyDataPartnerEntity.getPitney_bowes();
        this.place_dashboard = privacyDataPartnerEntity.getPlace_dashboard();
        this.placed = privacyDataPartnerEntity.getPlaced();
        this.placeiq = privacyDataPartnerEntity.getPlaceiq();
        this.placense = privacyDataPartnerEntity.getPlacense();
        this.placer = privacyDataPartnerEntity.getPlacer();
        this.popertee = privacyDataPartnerEntity.getPopertee();
        this.pubmatic = privacyDataPartnerEntity.getPubmatic();
        this.pushspring = privacyDataPartnerEntity.getPushspring();
        this.quadrant = privacyDataPartnerEntity.getQuadrant();
        this.radiant_solutions = privacyDataPartnerEntity.getRadiant_solutions();
        this.responsight = privacyDataPartnerEntity.getResponsight();
        this.resultsmedia = privacyDataPartnerEntity.getResultsmedia();
        this.roq_ad = privacyDataPartnerEntity.getRoq_ad();
        // Each line pairs a field with the entity getter of the same stem, so a bulk rename must
        // change both sides of a line together or the build breaks on the getter side.
        this.rubicon_project = privacyDataPartnerEntity.getRubicon_project();
        this.s4m = privacyDataPartnerEntity.getS4m();
        this.safegraph = privacyDataPartnerEntity.getSafegraph();
        this.science_media_group = privacyDataPartnerEntity.getScience_media_group();
        this.sierra_nevada_corporation = privacyDataPartnerEntity.getSierra_nevada_corporation();
        this.signalframe = privacyDataPartnerEntity.getSignalframe();
        this.singlespot = privacyDataPartnerEntity.getSinglespot();
        this.sito_mobile = privacyDataPartnerEntity.getSito_mobile();
        this.skyhook_wireless = privacyDataPartnerEntity.getSkyhook_wireless();
        this.smaato = privacyDataPartnerEntity.getSmaato();
        this.statiq = privacyDataPartnerEntity.getStatiq();
        this.streetlightdata = privacyDataPartnerEntity.getStreetlightdata();
        this.squaremetrics = privacyDataPartnerEntity.getSquaremetrics();
        this.systems_and_technology_research = privacyDataPartnerEntity.getSystems_and_technology_research();
        this.system2 = privacyDataPartnerEntity.getSystem2();
        this.talon = privacyDataPartnerEntity.getTalon();
        this.tamoco = privacyDataPartnerEntity.getTamoco();
        this.teemo = privacyDataPartnerEntity.getTeemo();
        // Each line writes a distinct field, so no assignment overwrites another; the sequence
        // mirrors the declarations only to keep the lists comparable.
        this.telefonice = privacyDataPartnerEntity.getTelefonice();
        this.thasos_group = privacyDataPartnerEntity.getThasos_group();
        this.thetradedesk = privacyDataPartnerEntity.getThetradedesk();
        this.the_weather_network = privacyDataPartnerEntity.getThe_weather_network();
        this.tiendeo = privacyDataPartnerEntity.getTiendeo();
        this.ubermedia = privacyDataPartnerEntity.getUbermedia();
        this.unacast = privacyDataPartnerEntity.getUnacast();
        this.upsie = privacyDataPartnerEntity.getUpsie();
        this.vectuary = privacyDataPartnerEntity.getVectuary();
        this.vertical_scope = privacyDataPartnerEntity.getVertical_scope();
        this.verve = privacyDataPartnerEntity.getVerve();
        this.vistar_media = privacyDataPartnerEntity.getVistar_media();
        // Reads its own entity getter rather than copying the earlier field that shares its
        // trailing name, so the two keys hold equal values only when the entity returns equal
        // values.
        this.wireless_registry_dba_signalframe = privacyDataPartnerEntity.getWireless_registry_dba_signalframe();
        this.xad_dba_groundtruth = privacyDataPartnerEntity.getXad_dba_groundtruth();
        this.xandr = privacyDataPartnerEntity.getXandr();
        this.xmode = privacyDataPartnerEntity.getXmode();
        // Last copy. From here on the object holds the entity's values as of this call, and
        // because ints are copied by value, editing the entity afterwards does not change this
        // request.
        this.zeotap = privacyDataPartnerEntity.getZeotap();
    }

    /**
     * Getters serve Java callers only. Gson serializes by reading fields directly, so adding,
     * removing or renaming a getter leaves the JSON untouched.
     */
    public int getAdvan_research_company() {
        return advan_research_company;
    }

    public int getAdobe() {
        return adobe;
    }

    public int getAdform() {
        return adform;
    }

    public int getAdsquare() {
        return adsquare;
    }

    public int getAirsage() {
        return airsage;
    }

    public int getAleatica() {
        return aleatica;
    }

    public int getAlexander_babbage() {
        return alexander_babbage;
    }

    public int getAmazon() {
        return amazon;
    }

    public int getAmobee() {
        return amobee;
    }

    public int getAtt() {
        return att;
    }

    public int getAppnexus() {
        return appnexus;
    }

    public int getAreametrics() {
        return areametrics;
    }

    public int getArrivalist() {
        return arrivalist;
    }

    public int getAws() {
        return aws;
    }

    public int getAxonix() {
        return axonix;
    }

    public int getBeaconinside() {
        return beaconinside;
    }

    public int getBeintoo() {
        return beintoo;
    }

    public int getBlis() {
        return blis;
    }

    public int getBloomberg() {
        return bloomberg;
    }

    public int getBdex_llc() {
        return bdex_llc;
    }

    public int getCamber() {
        return camber;
    }

    public int getChalk_digital() {
        return chalk_digital;
    }

    public int getCisco() {
        return cisco;
    }

    public int getComplimentics() {
        return complimentics;
    }

    public int getConversant_europe_ltd() {
        return conversant_europe_ltd;
    }

    public int getCuebiq() {
        return cuebiq;
    }

    /**
     * Returns a primitive, so callers need no null check, but a 0 here cannot be told apart from a
     * field that was never assigned.
     */
    public int getDatastreamx() {
        return datastreamx;
    }

    public int getDescartes_labs_inc() {
        return descartes_labs_inc;
    }

    public int getDrawbridge() {
        return drawbridge;
    }

    public int getDatastraem_group_inc() {
        return datastraem_group_inc;
    }

    public int getExterion() {
        return exterion;
    }

    public int getEquifax() {
        return equifax;
    }

    public int getFacebook() {
        return facebook;
    }

    public int getFactual() {
        return factual;
    }

    public int getFord() {
        return ford;
    }

    public int getFoursquare() {
        return foursquare;
    }

    public int getFreckle_iot_ltd() {
        return freckle_iot_ltd;
    }

    public int getGenerali() {
        return generali;
    }

    public int getGeouniq() {
        return geouniq;
    }

    public int getGeoblink() {
        return geoblink;
    }

    public int getGimbal() {
        return gimbal;
    }

    public int getGoogle() {
        return google;
    }

    public int getGravy_analytics() {
        return gravy_analytics;
    }

    public int getGroundtruth() {
        return groundtruth;
    }

    public int getGyana() {
        return gyana;
    }

    public int getHere() {
        return here;
    }

    public int getHyas() {
        return hyas;
    }

    public int getHyp3r() {
        return hyp3r;
    }

    public int getIag() {
        return iag;
    }

    /**
     * Getters only read one field and change nothing, so they can be called any number of times
     * and in any order with the same result.
     */
    public int getInfinia_mobile() {
        return infinia_mobile;
    }

    public int getIntersection() {
        return intersection;
    }

    public int getInmobi() {
        return inmobi;
    }

    public int getInrix() {
        return inrix;
    }

    public int getJll() {
        return jll;
    }

    public int getJorte() {
        return jorte;
    }

    public int getKantar_media() {
        return kantar_media;
    }

    public int getLiveramp() {
        return liveramp;
    }

    public int getLocarta() {
        return locarta;
    }

    public int getLocomizer() {
        return locomizer;
    }

    public int getLocation_sciences() {
        return location_sciences;
    }

    public int getLoopme() {
        return loopme;
    }

    public int getMapbox() {
        return mapbox;
    }

    public int getMaxar() {
        return maxar;
    }

    public int getMediamath() {
        return mediamath;
    }

    public int getMeteo_media() {
        return meteo_media;
    }

    public int getMediaiq() {
        return mediaiq;
    }

    public int getMiq() {
        return miq;
    }

    public int getMytraffic() {
        return mytraffic;
    }

    public int getNarritive() {
        return narritive;
    }

    public int getNative_touch() {
        return native_touch;
    }

    public int getNinthdecimal() {
        return ninthdecimal;
    }

    public int getNodle() {
        return nodle;
    }

    public int getOmnisci() {
        return omnisci;
    }

    public int getOn_device_research_limited() {
        return on_device_research_limited;
    }

    public int getOnspot_data() {
        return onspot_data;
    }

    public int getOpenx_software_ltd() {
        return openx_software_ltd;
    }

    public int getOreilly_automotive_stores() {
        return oreilly_automotive_stores;
    }

    public int getOracle() {
        return oracle;
    }

    /**
     * There are no setters, so a caller that wants different values must build a new request from
     * an entity that already holds them.
     */
    public int getPelmorex() {
        return pelmorex;
    }

    public int getPeroni() {
        return peroni;
    }

    public int getPitney_bowes() {
        return pitney_bowes;
    }

    public int getPlace_dashboard() {
        return place_dashboard;
    }

    public int getPlaced() {
        return placed;
    }

    public int getPlaceiq() {
        return placeiq;
    }

    public int getPlacense() {
        return placense;
    }

    public int getPlacer() {
        return placer;
    }

    public int getPopertee() {
        return popertee;
    }

    public int getPubmatic() {
        return pubmatic;
    }

    public int getPushspring() {
        return pushspring;
    }

    public int getQuadrant() {
        return quadrant;
    }

    public int getRadiant_solutions() {
        return radiant_solutions;
    }

    public int getResponsight() {
        return responsight;
    }

    public int getResultsmedia() {
        return resultsmedia;
    }

    public int getRoq_ad() {
        return roq_ad;
    }

    public int getRubicon_project() {
        return rubicon_project;
    }

    public int getS4m() {
        return s4m;
    }

    public int getSafegraph() {
        return safegraph;
    }

    public int getScience_media_group() {
        return science_media_group;
    }

    public int getSierra_nevada_corporation() {
        return sierra_nevada_corporation;
    }

    public int getSignalframe() {
        return signalframe;
    }

    public int getSinglespot() {
        return singlespot;
    }

    public int getSito_mobile() {
        return sito_mobile;
    }

    /**
     * The class does not override equals or hashCode, so two requests built from identical
     * entities compare unequal under equals and count as separate entries in a HashSet. Compare
     * their values through these getters instead.
     */
    public int getSkyhook_wireless() {
        return skyhook_wireless;
    }

    public int getSmaato() {
        return smaato;
    }

    public int getStatiq() {
        return statiq;
    }

    public int getStreetlightdata() {
        return streetlightdata;
    }

    public int getSquaremetrics() {
        return squaremetrics;
    }

    public int getSystems_and_technology_research() {
        return systems_and_technology_research;
    }

    public int getSystem2() {
        return system2;
    }

    public int getTalon() {
        return talon;
    }

    public int getTamoco() {
        return tamoco;
    }

    public int getTeemo() {
        return teemo;
    }

    public int getTelefonice() {
        return telefonice;
    }

    public int getThasos_group() {
        return thasos_group;
    }

    public int getThetradedesk() {
        return thetradedesk;
    }

    public int getThe_weather_network() {
        return the_weather_network;
    }

    public int getTiendeo() {
        return tiendeo;
    }

    public int getUbermedia() {
        return ubermedia;
    }

    public int getUnacast() {
        return unacast;
    }

    public int getUpsie() {
        return upsie;
    }

    public int getVectuary() {
        return vectuary;
    }

    public int getVertical_scope() {
        return vertical_scope;
    }

    public int getVerve() {
        return verve;
    }

    public int getVistar_media() {
        return vistar_media;
    }

    public int getWireless_registry_dba_signalframe() {
        return wireless_registry_dba_signalframe;
    }

    public int getXad_dba_groundtruth() {
        return xad_dba_groundtruth;
    }

    public int getXandr() {
        return xandr;
    }

    public int getXmode() {
        return xmode;
    }

    /**
     * Last getter. Getter names repeat the field identifier with only the first letter capitalized
     * and underscores kept, which matches the pattern of the entity getters the constructor calls.
     */
    public int getZeotap() {
        return zeotap;
    }
}
