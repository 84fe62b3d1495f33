/*
 * Persists one keyed entry of a spec, with its place in a parent/child tree, its show order and
 * its translated values. getI18nSimpleValueByLocale picks the text for a locale, falling back
 * first to the default language and then to the key. setParent copies the parent's root, so a
 * parent must be linked to its spec before children are attached. addI18nValue keeps the back
 * reference that JPA uses to store each value.
 */
package com.garvanix.common.ejb.manage.spec;

import com.garvanix.common.annotations.ejb.ui.EntityUIProperty;
import com.garvanix.common.annotations.ejb.ui.EntityUIPropertyPlugin;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.ejb.manage.MaintainInfo;
import com.garvanix.common.ejb.manage.Maintainable;
import com.garvanix.common.i18n.I18n;
import com.garvanix.common.i18n.I18nLocale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Version;

@Entity
@Table(name = "SPEC_SpecDataItem")
public class SpecDataItem  implements Maintainable,Serializable{
    private String id;
    private String key;
    private Integer showOrder = 0;
    private SpecBaseInfo root;
    private SpecDataItem parent;
    private List<SpecDataItem> children = new ArrayList<>();
    private List<I18nValue> i18nValues = new ArrayList<>();
    /**
     * getI18nSimpleValueByLocale compares this case-sensitively against each value's lang, unlike
     * the requested locale, which is matched ignoring case.
     */
    String defaultLanguage = "zh_CN";
    private MaintainInfo maintainInfo = new MaintainInfo();
    private int version;

    @Version
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Id
    @Column(name="id")
    @GeneratedValue
    @EntityUIProperty( i18n = @I18n( defaultLang = "zh_CN" , items = {@I18nLocale(lang="zh_CN",value="标识"),@I18nLocale(lang="en_US",value="ID")}) , maxlen=64)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The key is unique across the whole table, not only within one spec, so two specs cannot
     * share a key; it is also the map key SpecDataGetterImp returns.
     */
    @Column(unique = true)
    @EntityUIProperty( i18n = @I18n( defaultLang = "zh_CN" , items = {@I18nLocale(lang="zh_CN",value="键值"),@I18nLocale(lang="en_US",value="Key")}) , maxlen=64)
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @EntityUIProperty( i18n = @I18n( defaultLang = "zh_CN" , items = {@I18nLocale(lang="zh_CN",value="显示序号"),@I18nLocale(lang="en_US",value="Show Order")}) , maxlen=10)
    public Integer getShowOrder() {
        return showOrder;
    }

    public void setShowOrder(Integer showOrder) {
        this.showOrder = showOrder;
    }

    @ManyToOne
    @EntityUIProperty( i18n = @I18n( defaultLang = "zh_CN" , items = {@I18nLocale(lang="zh_CN",value="父数据项"),@I18nLocale(lang="en_US",value="Parent")}))
    public SpecDataItem getParent() {
        return parent;
    }

    /**
     * The child takes the parent's root as it is at this moment, so a root set on the parent later
     * is not passed on. Passing null keeps the current root.
     */
    public void setParent(SpecDataItem parent) {
        this.parent = parent;
        if (parent != null) this.root = parent.root;
    }

    /**
     * Each child's parent property owns this link, so adding to this list alone stores nothing;
     * cascade ALL saves and removes the subtree with its parent.
     */
    @OneToMany(cascade=CascadeType.ALL,mappedBy="parent")
    @EntityUIProperty( i18n = @I18n( defaultLang = "zh_CN" , items = {@I18nLocale(lang="zh_CN",value="子数据项"),@I18nLocale(lang="en_US",value="Children")}))
    public List<SpecDataItem> getChildren() {
        return children;
    }

    public void setChildren(List<SpecDataItem> children) {
        this.children = children;
    }

    /**
     * The values are loaded eagerly with the item, so they are present after it leaves the
     * persistence context. The I18nValue side owns the link, which is why addI18nValue sets it.
     */
    @EntityUIProperty( i18n = @I18n( defaultLang = "zh_CN" , items = {@I18nLocale(lang="zh_CN",value="国际化值"),@I18nLocale(lang="en_US",value="I18n Values")}))
    @OneToMany(cascade= CascadeType.ALL,mappedBy="specDataItem",fetch= FetchType.EAGER)
    public List<I18nValue> getI18nValues() {
        return i18nValues;
    }

    public void setI18nValues(List<I18nValue> values) {
        this.i18nValues = values;
    }

    @EntityUIProperty( i18n = @I18n( defaultLang = "zh_CN" , items = {@I18nLocale(lang="zh_CN",value="缺省语言"),@I18nLocale(lang="en_US",value="Default Language")}), plugin = @EntityUIPropertyPlugin( type = "com.garvanix.common.ui.plugin.SpecItemPropertyPlugin", properties = @Property(name="spec",value="lang")))
    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage( String defaultLanguage ) {
        this.defaultLanguage = defaultLanguage;
    }

    @EntityUIProperty( i18n = @I18n( defaultLang = "zh_CN" , items = {@I18nLocale(lang="zh_CN",value="所属规范"),@I18nLocale(lang="en_US",value="Root Spec")}))
    @ManyToOne
    public SpecBaseInfo getRoot() {
        return this.root;
    }

    public void setRoot(SpecBaseInfo specBaseInfo) {
        this.root = specBaseInfo;
    }

    @Embedded
    public MaintainInfo getMaintainInfo() {
        return maintainInfo;
    }

    public void setMaintainInfo(MaintainInfo maintainInfo) {
        this.maintainInfo = maintainInfo;
    }

    @Override
    public int hashCode(){
        // Items with equal keys hash alike; an item without a key uses the identity hash, so its
        // hash changes when the key is first set.
        return key==null? super.hashCode():key.hashCode();
    }

    public void addI18nValue(I18nValue value) {
        // skip values that are already present, by identity or by id
        for(I18nValue i:i18nValues) {
            if(value==i)
                return;
            if (value.getId() != null && value.getId().equals(i.getId())) return;
        }
        // The owning side is set first, since without it the value would be saved with no link to
        // this item.
        value.setSpecDataItem(this);
        i18nValues.add(value);
    }

    public String getI18nSimpleValueByLocale( Locale l ) {
        // Both sides are lower-cased, so the match ignores case: Locale en_US gives "en_us", which
        // matches a value whose lang is "en_US".
        String ls = l.toString().toLowerCase();
        String d = null;
        for(I18nValue v : i18nValues) {
            // The first value in the requested language is returned at once, even if a
            // default-language value was seen earlier.
            if(ls.equals( v.getLang().toLowerCase()))
                return v.getSimpleValue();
            // This is an exact-case match; if several values carry the default language, the last
            // one seen before any requested-language match is kept.
            if(defaultLanguage.equals(v.getLang()))
                d = v.getSimpleValue();
        }
        // With no match at all the key itself is returned, e.g. a request for fr_FR on an item
        // that holds only en_US values while the default is zh_CN.
        if(d==null) {
            d=getKey();
        }
        return d;
    }
}
