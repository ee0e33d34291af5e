/*
 * Empty mapped superclass passing the common UuidOpEntity's mappings to subclasses.
 */
package com.torvevio.platform.core.entity;

@javax.persistence.MappedSuperclass
public abstract class UuidOpEntity extends com.torvevio.platform.common.entity.UuidOpEntity {
}
