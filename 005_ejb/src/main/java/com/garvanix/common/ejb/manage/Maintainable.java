/*
 * Contract for entities that carry a JPA version counter and an embedded MaintainInfo with audit
 * and status data.
 */
package com.garvanix.common.ejb.manage;

import java.io.Serializable;

import javax.persistence.Embedded;
import javax.persistence.Version;

public interface Maintainable extends Serializable {

    @Version
    int getVersion();

    void setVersion(int version);

    @Embedded
    MaintainInfo getMaintainInfo();

    void setMaintainInfo(MaintainInfo mi);
}
