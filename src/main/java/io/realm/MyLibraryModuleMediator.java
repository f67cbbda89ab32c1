/*
 * Routes every model-specific operation for fifteen model classes, as the RealmProxyMediator that
 * the Realm library calls for schema setup, object creation, copying, inserting and detaching.
 * Each method first settles the model class. It takes it from its Class argument or from the
 * object's runtime class, stepping up to the superclass for RealmObjectProxy instances. It then
 * walks an if-chain of equals checks and forwards to the static method or constructor paired with
 * that class. Any other class ends in the exception from getMissingProxyClassException. The
 * pairing is written out again in every method, so adding or removing a model means editing the
 * set, the schema map and each chain together.
 */
package io.realm;

import com.miritec.model_store.base.RealmInt;
import com.miritec.model_store.base.localstore.CircleFeaturesRealm;
import com.miritec.model_store.base.localstore.CircleMemberPlaceSettingsRealm;
import com.miritec.model_store.base.localstore.CircleRealm;
import com.miritec.model_store.base.localstore.CircleTypeRealm;
import com.miritec.model_store.base.localstore.MemberChannelTypeRealm;
import com.miritec.model_store.base.localstore.MemberCommunicationRealm;
import com.miritec.model_store.base.localstore.MemberFeaturesRealm;
import com.miritec.model_store.base.localstore.MemberIssuesRealm;
import com.miritec.model_store.base.localstore.MemberIssuesTypeRealm;
import com.miritec.model_store.base.localstore.MemberLocationRealm;
import com.miritec.model_store.base.localstore.MemberPropertiesRealm;
import com.miritec.model_store.base.localstore.MemberRealm;
import com.miritec.model_store.base.localstore.PlaceSourceRealm;
import com.miritec.model_store.base.localstore.PlaceTypeRealm;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Row;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Package-private, so only code inside io.realm can refer to it by name; the model list it serves
 * is fixed once, when the class loads, by the static block below.
 */
@RealmModule
class MyLibraryModuleMediator extends RealmProxyMediator {

    /**
     * Shared, read-only registry of the fifteen model classes. getModelClasses hands out this same
     * instance on every call, and the same fifteen classes appear as keys in
     * getExpectedObjectSchemaInfoMap and as branches in each dispatch chain.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // 15 is an initial capacity hint equal to the number of classes added below; HashSet
        // rounds it up to a table of 16 buckets.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(15);
        modelClasses.add(RealmInt.class);
        modelClasses.add(PlaceSourceRealm.class);
        modelClasses.add(CircleMemberPlaceSettingsRealm.class);
        modelClasses.add(CircleRealm.class);
        modelClasses.add(MemberIssuesTypeRealm.class);
        modelClasses.add(PlaceTypeRealm.class);
        modelClasses.add(MemberChannelTypeRealm.class);
        modelClasses.add(MemberPropertiesRealm.class);
        modelClasses.add(MemberFeaturesRealm.class);
        modelClasses.add(MemberRealm.class);
        modelClasses.add(MemberLocationRealm.class);
        modelClasses.add(CircleFeaturesRealm.class);
        modelClasses.add(MemberIssuesRealm.class);
        modelClasses.add(CircleTypeRealm.class);
        modelClasses.add(MemberCommunicationRealm.class);
        // Wrapping in an unmodifiable view means any add or remove through MODEL_CLASSES or
        // getModelClasses throws UnsupportedOperationException, so the registry cannot drift from
        // the hard-coded chains at run time.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds a fresh map on each call rather than caching one, so a caller that changes the
     * returned map does not affect later calls. Its keys are exactly the fifteen classes in
     * MODEL_CLASSES, each paired with the value from the matching class's no-argument static call.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // Sized 15 for the fifteen puts below; every key is a distinct class, so no put overwrites
        // another.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(15);
        infoMap.put(RealmInt.class, az.e());
        infoMap.put(PlaceSourceRealm.class, bz.a());
        infoMap.put(CircleMemberPlaceSettingsRealm.class, bd.a());
        infoMap.put(CircleRealm.class, bf.a());
        infoMap.put(MemberIssuesTypeRealm.class, br.a());
        infoMap.put(PlaceTypeRealm.class, cb.a());
        infoMap.put(MemberChannelTypeRealm.class, bj.a());
        infoMap.put(MemberPropertiesRealm.class, bv.a());
        infoMap.put(MemberFeaturesRealm.class, bn.a());
        infoMap.put(MemberRealm.class, bx.a());
        infoMap.put(MemberLocationRealm.class, bt.a());
        infoMap.put(CircleFeaturesRealm.class, bb.a());
        infoMap.put(MemberIssuesRealm.class, bp.a());
        infoMap.put(CircleTypeRealm.class, bh.a());
        infoMap.put(MemberCommunicationRealm.class, bl.a());
        return infoMap;
    }

    /**
     * Returns the column info for one model class by forwarding schemaInfo to the paired static
     * a(OsSchemaInfo) overload. The tests run in the order written, so MemberCommunicationRealm,
     * the last branch, costs fifteen equals comparisons before it matches.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // checkClass from RealmProxyMediator runs before any branch, so whatever it rejects never
        // reaches the chain below.
        checkClass(clazz);

        if (clazz.equals(RealmInt.class)) {
            return az.a(schemaInfo);
        }
        if (clazz.equals(PlaceSourceRealm.class)) {
            return bz.a(schemaInfo);
        }
        if (clazz.equals(CircleMemberPlaceSettingsRealm.class)) {
            return bd.a(schemaInfo);
        }
        if (clazz.equals(CircleRealm.class)) {
            return bf.a(schemaInfo);
        }
        if (clazz.equals(MemberIssuesTypeRealm.class)) {
            return br.a(schemaInfo);
        }
        if (clazz.equals(PlaceTypeRealm.class)) {
            return cb.a(schemaInfo);
        }
        if (clazz.equals(MemberChannelTypeRealm.class)) {
            return bj.a(schemaInfo);
        }
        if (clazz.equals(MemberPropertiesRealm.class)) {
            return bv.a(schemaInfo);
        }
        if (clazz.equals(MemberFeaturesRealm.class)) {
            return bn.a(schemaInfo);
        }
        if (clazz.equals(MemberRealm.class)) {
            return bx.a(schemaInfo);
        }
        if (clazz.equals(MemberLocationRealm.class)) {
            return bt.a(schemaInfo);
        }
        if (clazz.equals(CircleFeaturesRealm.class)) {
            return bb.a(schemaInfo);
        }
        if (clazz.equals(MemberIssuesRealm.class)) {
            return bp.a(schemaInfo);
        }
        if (clazz.equals(CircleTypeRealm.class)) {
            return bh.a(schemaInfo);
        }
        if (clazz.equals(MemberCommunicationRealm.class)) {
            return bl.a(schemaInfo);
        }
        // Reached only for a class outside the fifteen; the exception is built by
        // getMissingProxyClassException and thrown here.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Returns a string literal per class rather than calling getSimpleName, so each string matches
     * its class as written but would not follow a rename of the class; for example
     * CircleRealm.class yields "CircleRealm".
     */
    @Override
    public String getSimpleClassName(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(RealmInt.class)) {
            return "RealmInt";
        }
        if (clazz.equals(PlaceSourceRealm.class)) {
            return "PlaceSourceRealm";
        }
        if (clazz.equals(CircleMemberPlaceSettingsRealm.class)) {
            return "CircleMemberPlaceSettingsRealm";
        }
        if (clazz.equals(CircleRealm.class)) {
            return "CircleRealm";
        }
        if (clazz.equals(MemberIssuesTypeRealm.class)) {
            return "MemberIssuesTypeRealm";
        }
        if (clazz.equals(PlaceTypeRealm.class)) {
            return "PlaceTypeRealm";
        }
        if (clazz.equals(MemberChannelTypeRealm.class)) {
            return "MemberChannelTypeRealm";
        }
        if (clazz.equals(MemberPropertiesRealm.class)) {
            return "MemberPropertiesRealm";
        }
        if (clazz.equals(MemberFeaturesRealm.class)) {
            return "MemberFeaturesRealm";
        }
        if (clazz.equals(MemberRealm.class)) {
            return "MemberRealm";
        }
        if (clazz.equals(MemberLocationRealm.class)) {
            return "MemberLocationRealm";
        }
        if (clazz.equals(CircleFeaturesRealm.class)) {
            return "CircleFeaturesRealm";
        }
        if (clazz.equals(MemberIssuesRealm.class)) {
            return "MemberIssuesRealm";
        }
        if (clazz.equals(CircleTypeRealm.class)) {
            return "CircleTypeRealm";
        }
        if (clazz.equals(MemberCommunicationRealm.class)) {
            return "MemberCommunicationRealm";
        }
        // Same fallback as in createColumnInfo: a class that passes checkClass but is not one of
        // the fifteen still ends here.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Creates the instance for clazz while BaseRealm.objectContext holds the realm, row, column
     * info, default-value flag and excluded fields passed in. baseRealm arrives as Object and is
     * cast to BaseRealm inside the set call, so a non-null object of another type fails with
     * ClassCastException before the class is checked.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The context object is fetched once and used by both the set call and the finally block,
        // so the object cleared is the same one that was filled.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // The context is filled before checkClass and before any constructor runs, so the
            // values are already in place while the new instance is being constructed.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(RealmInt.class)) {
                return clazz.cast(new az());
            }
            if (clazz.equals(PlaceSourceRealm.class)) {
                return clazz.cast(new bz());
            }
            if (clazz.equals(CircleMemberPlaceSettingsRealm.class)) {
                return clazz.cast(new bd());
            }
            if (clazz.equals(CircleRealm.class)) {
                return clazz.cast(new bf());
            }
            if (clazz.equals(MemberIssuesTypeRealm.class)) {
                return clazz.cast(new br());
            }
            if (clazz.equals(PlaceTypeRealm.class)) {
                return clazz.cast(new cb());
            }
            if (clazz.equals(MemberChannelTypeRealm.class)) {
                return clazz.cast(new bj());
            }
            if (clazz.equals(MemberPropertiesRealm.class)) {
                return clazz.cast(new bv());
            }
            if (clazz.equals(MemberFeaturesRealm.class)) {
                return clazz.cast(new bn());
            }
            if (clazz.equals(MemberRealm.class)) {
                return clazz.cast(new bx());
            }
            if (clazz.equals(MemberLocationRealm.class)) {
                return clazz.cast(new bt());
            }
            if (clazz.equals(CircleFeaturesRealm.class)) {
                return clazz.cast(new bb());
            }
            if (clazz.equals(MemberIssuesRealm.class)) {
                return clazz.cast(new bp());
            }
            if (clazz.equals(CircleTypeRealm.class)) {
                return clazz.cast(new bh());
            }
            if (clazz.equals(MemberCommunicationRealm.class)) {
                return clazz.cast(new bl());
            }
            // Even on this path the finally block below still clears the context.
            throw getMissingProxyClassException(clazz);
        } finally {
            // Runs on every exit, including the unknown-class exception and a failing checkClass,
            // so the realm, row and column info set above are never left in the context for a
            // later call.
            objectContext.clear();
        }
    }

    /**
     * Returns the shared unmodifiable set itself, not a copy, so repeated calls give the identical
     * object.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Forwards obj, the update flag, cache and flags unchanged to the paired static method,
     * together with the column info looked up from realm's schema at call time. No checkClass call
     * precedes the chain, so an unknown class is caught only by the final else.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // This cast is correct, because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (obj instanceof RealmObjectProxy)
            ? (Class<E>) obj.getClass().getSuperclass()
            : (Class<E>) obj.getClass();

        // The lookup uses the same class literal as the branch test, so the column info cast to
        // the nested a_2 type comes from that model's own schema entry.
        if (clazz.equals(RealmInt.class)) {
            return clazz.cast(az.a(realm, (az.a_2) realm.getSchema().getColumnInfo(RealmInt.class), (RealmInt) obj, update, cache, flags));
        }
        else if (clazz.equals(PlaceSourceRealm.class)) {
            return clazz.cast(bz.a(realm, (bz.a_2) realm.getSchema().getColumnInfo(PlaceSourceRealm.class), (PlaceSourceRealm) obj, update, cache, flags));
        }
        else if (clazz.equals(CircleMemberPlaceSettingsRealm.class)) {
            return clazz.cast(bd.a(realm, (bd.a_2) realm.getSchema().getColumnInfo(CircleMemberPlaceSettingsRealm.class), (CircleMemberPlaceSettingsRealm) obj, update, cache, flags));
        }
        else if (clazz.equals(CircleRealm.class)) {
            return clazz.cast(bf.a(realm, (bf.a_2) realm.getSchema().getColumnInfo(CircleRealm.class), (CircleRealm) obj, update, cache, flags));
        }
        else if (clazz.equals(MemberIssuesTypeRealm.class)) {
            return clazz.cast(br.a(realm, (br.a_2) realm.getSchema().getColumnInfo(MemberIssuesTypeRealm.class), (MemberIssuesTypeRealm) obj, update, cache, flags));
        }
        else if (clazz.equals(PlaceTypeRealm.class)) {
            return clazz.cast(cb.a(realm, (cb.a_2) realm.getSchema().getColumnInfo(PlaceTypeRealm.class), (PlaceTypeRealm) obj, update, cache, flags));
        }
        else if (clazz.equals(MemberChannelTypeRealm.class)) {
            return clazz.cast(bj.a(realm, (bj.a_2) realm.getSchema().getColumnInfo(MemberChannelTypeRealm.class), (MemberChannelTypeRealm) obj, update, cache, flags));
        }
        else if (clazz.equals(MemberPropertiesRealm.class)) {
            return clazz.cast(bv.a(realm, (bv.a_2) realm.getSchema().getColumnInfo(MemberPropertiesRealm.class), (MemberPropertiesRealm) obj, update, cache, flags));
        }
        else if (clazz.equals(MemberFeaturesRealm.class)) {
            return clazz.cast(bn.a(realm, (bn.a_2) realm.getSchema().getColumnInfo(MemberFeaturesRealm.class), (MemberFeaturesRealm) obj, update, cache, flags));
        }
        else if (clazz.equals(MemberRealm.class)) {
            return clazz.cast(bx.a(realm, (bx.a_2) realm.getSchema().getColumnInfo(MemberRealm.class), (MemberRealm) obj, update, cache, flags));
        }
        else if (clazz.equals(MemberLocationRealm.class)) {
            return clazz.cast(bt.a(realm, (bt.a_2) realm.getSchema().getColumnInfo(MemberLocationRealm.class), (MemberLocationRealm) obj, update, cache, flags));
        }
        else if (clazz.equals(CircleFeaturesRealm.class)) {
            return clazz.cast(bb.a(realm, (bb.a_2) realm.getSchema().getColumnInfo(CircleFeaturesRealm.class), (CircleFeaturesRealm) obj, update, cache, flags));
        }
        else if (clazz.equals(MemberIssuesRealm.class)) {
            return clazz.cast(bp.a(realm, (bp.a_2) realm.getSchema().getColumnInfo(MemberIssuesRealm.class), (MemberIssuesRealm) obj, update, cache, flags));
        }
        else if (clazz.equals(CircleTypeRealm.class)) {
            return clazz.cast(bh.a(realm, (bh.a_2) realm.getSchema().getColumnInfo(CircleTypeRealm.class), (CircleTypeRealm) obj, update, cache, flags));
        }
        else if (clazz.equals(MemberCommunicationRealm.class)) {
            return clazz.cast(bl.a(realm, (bl.a_2) realm.getSchema().getColumnInfo(MemberCommunicationRealm.class), (MemberCommunicationRealm) obj, update, cache, flags));
        }
        else {
            // Reached for a class outside the fifteen, for example a RealmObjectProxy whose
            // superclass is not one of the model classes.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts one object by handing it and the cache to the paired static a(Realm, model, Map)
     * overload. The caller owns the cache map and this method passes it through untouched, so one
     * map can span several insert calls.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // This cast is correct, because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy)
            ? (Class<RealmModel>) object.getClass().getSuperclass()
            : (Class<RealmModel>) object.getClass();

        if (clazz.equals(RealmInt.class)) {
            az.a(realm, (RealmInt) object, cache);
        } else if (clazz.equals(PlaceSourceRealm.class)) {
            bz.a(realm, (PlaceSourceRealm) object, cache);
        } else if (clazz.equals(CircleMemberPlaceSettingsRealm.class)) {
            bd.a(realm, (CircleMemberPlaceSettingsRealm) object, cache);
        } else if (clazz.equals(CircleRealm.class)) {
            bf.a(realm, (CircleRealm) object, cache);
        } else if (clazz.equals(MemberIssuesTypeRealm.class)) {
            br.a(realm, (MemberIssuesTypeRealm) object, cache);
        } else if (clazz.equals(PlaceTypeRealm.class)) {
            cb.a(realm, (PlaceTypeRealm) object, cache);
        } else if (clazz.equals(MemberChannelTypeRealm.class)) {
            bj.a(realm, (MemberChannelTypeRealm) object, cache);
        } else if (clazz.equals(MemberPropertiesRealm.class)) {
            bv.a(realm, (MemberPropertiesRealm) object, cache);
        } else if (clazz.equals(MemberFeaturesRealm.class)) {
            bn.a(realm, (MemberFeaturesRealm) object, cache);
        } else if (clazz.equals(MemberRealm.class)) {
            bx.a(realm, (MemberRealm) object, cache);
        } else if (clazz.equals(MemberLocationRealm.class)) {
            bt.a(realm, (MemberLocationRealm) object, cache);
        } else if (clazz.equals(CircleFeaturesRealm.class)) {
            bb.a(realm, (CircleFeaturesRealm) object, cache);
        } else if (clazz.equals(MemberIssuesRealm.class)) {
            bp.a(realm, (MemberIssuesRealm) object, cache);
        } else if (clazz.equals(CircleTypeRealm.class)) {
            bh.a(realm, (CircleTypeRealm) object, cache);
        } else if (clazz.equals(MemberCommunicationRealm.class)) {
            bl.a(realm, (MemberCommunicationRealm) object, cache);
        } else {
            // Same fallback as the other chains; nothing has been passed on before the exception
            // is thrown.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a whole collection on the condition that every element has the class of the first
     * one: only the first element is inspected, and the rest go down the same branch. An empty
     * collection does nothing and throws nothing, since both dispatch chains sit inside the
     * hasNext check.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object;
        // One cache is created per call, sized to the collection, and passed to both the
        // first-element call and the iterator call so both work on the same map; for 200 objects
        // the map starts with a capacity hint of 200.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct, because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy)
                ? (Class<RealmModel>) object.getClass().getSuperclass()
                : (Class<RealmModel>) object.getClass();

            // The first element, already taken from the iterator, goes to the paired b(Realm,
            // model, Map) overload rather than the single-object a overload used by insert(Realm,
            // RealmModel, Map).
            if (clazz.equals(RealmInt.class)) {
                az.b(realm, (RealmInt) object, cache);
            } else if (clazz.equals(PlaceSourceRealm.class)) {
                bz.b(realm, (PlaceSourceRealm) object, cache);
            } else if (clazz.equals(CircleMemberPlaceSettingsRealm.class)) {
                bd.b(realm, (CircleMemberPlaceSettingsRealm) object, cache);
            } else if (clazz.equals(CircleRealm.class)) {
                bf.b(realm, (CircleRealm) object, cache);
            } else if (clazz.equals(MemberIssuesTypeRealm.class)) {
                br.b(realm, (MemberIssuesTypeRealm) object, cache);
            } else if (clazz.equals(PlaceTypeRealm.class)) {
                cb.b(realm, (PlaceTypeRealm) object, cache);
            } else if (clazz.equals(MemberChannelTypeRealm.class)) {
                bj.b(realm, (MemberChannelTypeRealm) object, cache);
            } else if (clazz.equals(MemberPropertiesRealm.class)) {
                bv.b(realm, (MemberPropertiesRealm) object, cache);
            } else if (clazz.equals(MemberFeaturesRealm.class)) {
                bn.b(realm, (MemberFeaturesRealm) object, cache);
            } else if (clazz.equals(MemberRealm.class)) {
                bx.b(realm, (MemberRealm) object, cache);
            } else if (clazz.equals(MemberLocationRealm.class)) {
                bt.b(realm, (MemberLocationRealm) object, cache);
            } else if (clazz.equals(CircleFeaturesRealm.class)) {
                bb.b(realm, (CircleFeaturesRealm) object, cache);
            } else if (clazz.equals(MemberIssuesRealm.class)) {
                bp.b(realm, (MemberIssuesRealm) object, cache);
            } else if (clazz.equals(CircleTypeRealm.class)) {
                bh.b(realm, (CircleTypeRealm) object, cache);
            } else if (clazz.equals(MemberCommunicationRealm.class)) {
                bl.b(realm, (MemberCommunicationRealm) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // The same iterator, now past the first element, is handed on, so the first element is
            // not handed over a second time. For a list of three, the first goes through b above
            // and the other two reach the iterator overload below. For a single-element collection
            // this block is skipped.
            if (iterator.hasNext()) {
                // This chain repeats the class tests of the first one instead of reusing its
                // result, so both chains have to list the same classes in step.
                if (clazz.equals(RealmInt.class)) {
                    az.a(realm, iterator, cache);
                } else if (clazz.equals(PlaceSourceRealm.class)) {
                    bz.a(realm, iterator, cache);
                } else if (clazz.equals(CircleMemberPlaceSettingsRealm.class)) {
                    bd.a(realm, iterator, cache);
                } else if (clazz.equals(CircleRealm.class)) {
                    bf.a(realm, iterator, cache);
                } else if (clazz.equals(MemberIssuesTypeRealm.class)) {
                    br.a(realm, iterator, cache);
                } else if (clazz.equals(PlaceTypeRealm.class)) {
                    cb.a(realm, iterator, cache);
                } else if (clazz.equals(MemberChannelTypeRealm.class)) {
                    bj.a(realm, iterator, cache);
                } else if (clazz.equals(MemberPropertiesRealm.class)) {
                    bv.a(realm, iterator, cache);
                } else if (clazz.equals(MemberFeaturesRealm.class)) {
                    bn.a(realm, iterator, cache);
                } else if (clazz.equals(MemberRealm.class)) {
                    bx.a(realm, iterator, cache);
                } else if (clazz.equals(MemberLocationRealm.class)) {
                    bt.a(realm, iterator, cache);
                } else if (clazz.equals(CircleFeaturesRealm.class)) {
                    bb.a(realm, iterator, cache);
                } else if (clazz.equals(MemberIssuesRealm.class)) {
                    bp.a(realm, iterator, cache);
                } else if (clazz.equals(CircleTypeRealm.class)) {
                    bh.a(realm, iterator, cache);
                } else if (clazz.equals(MemberCommunicationRealm.class)) {
                    bl.a(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Forwards the object to the paired static method with 0 as the starting depth and with
     * maxDepth and cache unchanged. The class is always taken from the superclass, with no
     * RealmObjectProxy test, so the argument is expected to be a proxy instance. A plain model
     * object extending RealmObject would resolve to RealmObject and end in the missing-class
     * exception.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // This cast is correct, because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(RealmInt.class)) {
            // The cast of realmObject to RealmInt holds because this branch was chosen by that
            // same class; every branch below follows the same rule.
            return clazz.cast(az.a((RealmInt) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(PlaceSourceRealm.class)) {
            return clazz.cast(bz.a((PlaceSourceRealm) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(CircleMemberPlaceSettingsRealm.class)) {
            return clazz.cast(bd.a((CircleMemberPlaceSettingsRealm) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(CircleRealm.class)) {
            return clazz.cast(bf.a((CircleRealm) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(MemberIssuesTypeRealm.class)) {
            return clazz.cast(br.a((MemberIssuesTypeRealm) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(PlaceTypeRealm.class)) {
            return clazz.cast(cb.a((PlaceTypeRealm) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(MemberChannelTypeRealm.class)) {
            return clazz.cast(bj.a((MemberChannelTypeRealm) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(MemberPropertiesRealm.class)) {
            return clazz.cast(bv.a((MemberPropertiesRealm) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(MemberFeaturesRealm.class)) {
            return clazz.cast(bn.a((MemberFeaturesRealm) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(MemberRealm.class)) {
            return clazz.cast(bx.a((MemberRealm) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(MemberLocationRealm.class)) {
            return clazz.cast(bt.a((MemberLocationRealm) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(CircleFeaturesRealm.class)) {
            return clazz.cast(bb.a((CircleFeaturesRealm) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(MemberIssuesRealm.class)) {
            return clazz.cast(bp.a((MemberIssuesRealm) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(CircleTypeRealm.class)) {
            return clazz.cast(bh.a((CircleTypeRealm) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(MemberCommunicationRealm.class)) {
            return clazz.cast(bl.a((MemberCommunicationRealm) realmObject, 0, maxDepth, cache));
        }
        // Reached for a superclass outside the fifteen, such as RealmObject or Object when an
        // instance that is not a proxy is passed.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Returns a constant true with no condition; nothing in this class reads or changes that
     * answer.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
