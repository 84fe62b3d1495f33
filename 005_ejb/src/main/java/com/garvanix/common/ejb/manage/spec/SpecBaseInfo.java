/*
 * Persists a named spec, with its data type and its ordered tree of data items, as a JPA entity.
 * All mapping annotations sit on the getters, so the provider reads and writes state through these
 * accessors. SpecDataItem rows point back through their root property, which owns the link, and
 * SpecDataGetterImp finds a spec's items by querying root.name.
 */
package com.garvanix.common.ejb.manage.spec;

import com.garvanix.common.annotations.ejb.ui.EntityUIProperty;
import com.garvanix.common.ejb.manage.MaintainInfo;
import com.garvanix.common.ejb.manage.Maintainable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Version;

@Entity
@Table(name = "SPEC_SpecBaseInfo")
public class SpecBaseInfo implements Maintainable, Serializable {
    private String id;
    private String name;
    private Integer editType=1;
    private DataType dataType;
    private List<SpecDataItem> dataItems = new ArrayList<>();
    private MaintainInfo maintainInfo = new MaintainInfo();
    private int version;

    @Id
    @Column(name="id")
    @GeneratedValue
    @EntityUIProperty(maxlen=64,maxRepeat=1)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The name is unique in the table and is the lookup key SpecDataGetterImp queries, so at most
     * one spec answers a given name.
     */
    @EntityUIProperty(maxlen = 64)
    @Column(unique = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @EntityUIProperty(maxlen = 64)
    public Integer getEditType() {
        return editType;
    }

    public void setEditType(Integer editType) {
        this.editType = editType;
    }

    @EntityUIProperty
    @ManyToOne(optional=false)
    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Because mappedBy names root, an item is stored as part of this spec only once its own root
     * is set. Cascade ALL persists and removes the items together with the spec, and loading sorts
     * them by showOrder ascending.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "root")
    @OrderBy("showOrder ASC")
    public List<SpecDataItem> getDataItems() {
        return dataItems;
    }

    public void setDataItems(List<SpecDataItem> dataItems) {
        this.dataItems = dataItems;
    }

    @Embedded
    public MaintainInfo getMaintainInfo() {
        return maintainInfo;
    }

    public void setMaintainInfo(MaintainInfo maintainInfo) {
        this.maintainInfo = maintainInfo;
    }

    /**
     * The provider increments this counter on each update and rejects a write from a copy that
     * still holds an older value.
     */
    @Version
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
