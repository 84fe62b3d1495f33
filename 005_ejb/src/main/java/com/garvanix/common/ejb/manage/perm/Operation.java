/*
 * Persists a named operation with a database-unique name, a namespace, service and target
 * references, and an eagerly loaded list of per-field constraints that are saved and removed along
 * with it. getCpxRule turns those constraints into a rule expression for the operation.
 * Constraints whose toType is not 7 contribute "update.<field>" names plus optional -from and -to
 * checks. Constraints with toType 7 contribute direct field comparisons. Constraint values are
 * converted with the supplied IEntityCRUDService.restoreField for the given entity type and then
 * rendered as literals by getValueString, while upcaseFirstChar builds user-input keys. Any
 * exception while the rule is being built makes the result null.
 */
package com.garvanix.common.ejb.manage.perm;

import com.garvanix.aas.rt.DataTypeMatchException;
import com.garvanix.aas.rt.JavaType2AASTypeUtil;
import com.garvanix.common.annotations.ejb.ui.EntityUIProperty;
import com.garvanix.common.ejb.manage.IEntityCRUDService;
import com.garvanix.common.ejb.manage.MaintainInfo;
import com.garvanix.common.ejb.manage.Maintainable;
import com.garvanix.common.ejb.relation.EntityInfo;
import com.garvanix.common.i18n.I18n;
import com.garvanix.common.i18n.I18nLocale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Version;

@Entity
@Table(name = "PERM_Operation")
public class Operation implements Maintainable, Serializable {

	/**
	 * Default namespace that every new Operation receives through the namespace field.
	 */
	public static final String GENERAL_OPERATION_NAMESPACE = "com.garvanix.perm.Operation.Names";
	
    protected String id;
    protected String name;
    protected String namespace = GENERAL_OPERATION_NAMESPACE;
    protected MaintainInfo maintainInfo = new MaintainInfo();
    protected int version;
    /**
     * Inverse side of the association: mappedBy "operation" means each constraint's own operation
     * reference owns the join. CascadeType.ALL makes persisting, merging or removing an Operation
     * do the same to its constraints.
     */
    protected List<OperationFieldContraint> operationFieldContraints = new ArrayList<OperationFieldContraint>();
    protected String service;
    protected String target;
    
    @EntityUIProperty(
            readOnly = true, 
            i18n = {
                @I18n(
                    defaultLang = "zh_CN",
                    items = {
                        @I18nLocale(lang = "zh_CN", value = "引用的服务"),
                        @I18nLocale(lang = "en_US", value = "Service Ref")
                    }
                )
            }
        )    
    public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}
	
	@EntityUIProperty(
            readOnly = true, 
            i18n = {
                @I18n(
                    defaultLang = "zh_CN",
                    items = {
                        @I18nLocale(lang = "zh_CN", value = "引用服务过滤"),
                        @I18nLocale(lang = "en_US", value = "Service Filter")
                    }
                )
            }
        )    
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	@Id
    @Column(name = "id")
    @GeneratedValue
    @EntityUIProperty(
        readOnly = true, 
        i18n = {
            @I18n(
                defaultLang = "zh_CN",
                items = {
                    @I18nLocale(lang = "zh_CN", value = "标识"),
                    @I18nLocale(lang = "en_US", value = "ID")
                }
            )
        }
    )
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    /**
     * Database unique constraint on name; getCpxRule embeds this name as the cpxOp value.
     */
    @Column(unique = true)
    @EntityUIProperty(
        i18n = {
            @I18n(
                defaultLang = "zh_CN",
                items = {
                    @I18nLocale(lang = "zh_CN", value = "名称"),
                    @I18nLocale(lang = "en_US", value = "Name")
                }
            )
        }
    )
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    
    
    @EntityUIProperty(
    		 
             i18n = {
                 @I18n(
                     defaultLang = "zh_CN",
                     items = {
                         @I18nLocale(lang = "zh_CN", value = "命名空间"),
                         @I18nLocale(lang = "en_US", value = "Namespace")
                     }
                 )
             }
         )
    public String getNamespace() {
		return namespace;
	}
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
	@Embedded
    public MaintainInfo getMaintainInfo() {
        return maintainInfo;
    }
    public void setMaintainInfo(MaintainInfo maintainInfo) {
        this.maintainInfo = maintainInfo;
    }
    
    @EntityUIProperty(
            readOnly = true,
            i18n = {
                    @I18n(
                            defaultLang = "zh_CN",
                            items = {
                                    @I18nLocale(lang = "zh_CN", value = "版本"),
                                    @I18nLocale(lang = "en_US", value = "Version")
                            }
                    )
            }
        )
        @Version
        public int getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }
    
    @OneToMany(cascade= CascadeType.ALL, mappedBy = "operation",fetch=FetchType.EAGER)
    @EntityUIProperty(
            i18n = {
                @I18n(
                    defaultLang = "zh_CN",
                    items = {
                        @I18nLocale(lang = "zh_CN", value = "约束"),
                        @I18nLocale(lang = "en_US", value = "Contraints")
                    }
                )
            }
        )
	public List<OperationFieldContraint> getOperationFieldContraints() {
		return operationFieldContraints;
	}
	public void setOperationFieldContraints(
			List<OperationFieldContraint> operationFieldContraints) {
		this.operationFieldContraints = operationFieldContraints;
	}
	/**
	 * Returns the updated field names followed, in the last slot, by the
	 * composite operation rule expression; null if building the rule fails.
	 */
	public String[] getCpxRule(String entityType, IEntityCRUDService entityCRUDService) {
		
		// With no constraints the array holds the operation name at index 0 and null at index 1,
		// rather than a rule string.
		if(operationFieldContraints == null || operationFieldContraints.size() == 0) {
			String[] ruleArray = new String[2];
			ruleArray[0]=name;
			return ruleArray;
		}
		// The first pass sizes the array: one slot for each constraint whose toType is not 7, plus
		// a final slot for the rule. For example, constraints with toType 1 and 7 give count 1 and
		// a two-element array.
		int count = 0;
		for(OperationFieldContraint ofc : operationFieldContraints) {
			if(ofc.toType != 7) {
				count++;
			}
		}
		String[] result = new String[count+1];
		// count is reset and refilled in the same order, so after this loop it equals the last
		// index, which receives the rule at the end.
		count = 0;
		for(OperationFieldContraint ofc : operationFieldContraints) {
			if(ofc.toType != 7) {
				result[count++] = "update."+ofc.fieldName;
			}
		}
		// Worked example: name approve, constraint A (field status, fromType 1, fromValue draft,
		// toType 1, toValue done, both restored as Strings), then B (field locked, toType 7,
		// fromType 6, fromValue printing as true). The result is {update.status,
		// (copts.cpxOp="approve"&itemAt(copts, "update.status-from")="draft"&itemAt(copts,
		// "update.status-to")="done"&locked=true)}.
		String cpxRule = "(copts.cpxOp=\"";
		cpxRule += name;
		cpxRule += "\"";
		try {
			for(OperationFieldContraint ofc : operationFieldContraints) {
				// Constraints with toType 7 compare the bare field name with no itemAt wrapper.
				// Only fromType 1 (=), 4 (!=) and 6 (raw =) are accepted, and the continue skips
				// the from/to handling below.
				if(ofc.toType == 7) {
					cpxRule += "&";
					cpxRule += ofc.fieldName;
					String fromValue = null;
					if(ofc.fromType == 1 
							|| ofc.fromType == 4) {
						Object formattedValue = entityCRUDService.restoreField(entityCRUDService.getEntityFullInfoPool().getEntityInfo(entityType).getType(), ofc.fieldName, ofc.fromValue);
						fromValue = getValueString(formattedValue);
						if(ofc.fromType == 1) {
							cpxRule += "=" + fromValue;
						}
						else {
							cpxRule += "!=" + fromValue;
						}
					}
					else if(ofc.fromType == 6) {
						// fromType 6 inserts fromValue's toString() as raw text, without calling
						// restoreField or adding quotes.
						cpxRule += "=" + ofc.fromValue.toString();
					}
					else {
						// Any other fromType on a toType 7 constraint stops the whole build; the
						// catch below turns this into a null return.
						throw new IllegalArgumentException();
					}
					continue;
				}
				// From-side check, added only when fromValue is set.
				if(ofc.fromValue != null){
					cpxRule += "&";
					String itemAtPrefix = "itemAt(copts, \"update."+ofc.fieldName+"-from\")";
					// entityType must resolve in the entity info pool. A null EntityInfo is only
					// printed, and the getType() call that follows then throws, which the catch
					// reports as a null result.
					EntityInfo ei = entityCRUDService.getEntityFullInfoPool().getEntityInfo(entityType);
					if(ei == null){
						System.out.println(entityType);
					}
					
					// restoreField runs for every fromType here, including 5 and 6 whose branches
					// ignore its result, so fromValue must be restorable for the field even then.
					Object formattedValue = entityCRUDService.restoreField(ei.getType(), ofc.fieldName, ofc.fromValue);
					switch (ofc.fromType) {
					case 1:
					{
						String value = getValueString(formattedValue);
						cpxRule += itemAtPrefix + "=" + value;
						break;
					}
					case 4:
					{
						String value = getValueString(formattedValue);
						cpxRule += itemAtPrefix + "!=" + value;
						break;
					}
					case 5:
					{
						// fromType 5 compares against the user-input key "input.old" plus the
						// capitalized field name; for example, field status gives input.oldStatus.
						String userInputRef = "itemAt(copts, \"input.old"+ upcaseFirstChar(ofc.fieldName)+ "\")";
						cpxRule += itemAtPrefix +  "=" + userInputRef;
						break;
					}
					case 6:
					{
						cpxRule += itemAtPrefix + "=" + ofc.fromValue.toString();
						break;
					}
					default:
						break;
					}
				}
				// The to-side check mirrors the from side with the -to key. For type 5 it uses an
				// "input.new" key such as input.newStatus, and toValue is restored even when its
				// branch ignores the result.
				if(ofc.toValue != null) {
					cpxRule += "&";
					String itemAtPrefix = "itemAt(copts, \"update."+ofc.fieldName+"-to\")";
					Object formattedValue = entityCRUDService.restoreField(entityCRUDService.getEntityFullInfoPool().getEntityInfo(entityType).getType(), ofc.fieldName, ofc.toValue);
					switch (ofc.toType) {
					case 1:
					{
						String value = getValueString(formattedValue);
						cpxRule += itemAtPrefix + "=" + value;
						break;
					}
					case 4:
					{
						String value = getValueString(formattedValue);
						cpxRule += itemAtPrefix + "!=" + value;
						break;
					}
					case 5:
					{
						String userInputRef = "itemAt(copts, \"input.new"+ upcaseFirstChar(ofc.fieldName)+ "\")";
						cpxRule += itemAtPrefix +  "=" + userInputRef;
						break;
					}
					case 6:
					{
						cpxRule += itemAtPrefix + "=" + ofc.toValue.toString();
						break;
					}
					default:
						break;
					}
				}
			}
			// This closing parenthesis balances the one opened before cpxOp.
			cpxRule += ")";
		}
		catch (Exception e) {
			// Any failure ends here, whether from restoreField, getValueString's
			// DataTypeMatchException, the IllegalArgumentException above, or a runtime error.
			// Callers must therefore treat null as meaning no rule.
			e.printStackTrace();
			return null;
		}
		
		// count now equals the number of update.* names, which is the last array index.
		result[count] = cpxRule;
		return result;
	}
	
	/**
	 * Renders a restored value as a rule literal. A null value comes back as null, which the
	 * string concatenations in getCpxRule write as the text null (for example =null).
	 */
	private String getValueString(Object formattedValue) throws DataTypeMatchException {
		if(formattedValue==null){
			return null;
		}
		
		String result = "";
		// Strings are wrapped in double quotes: draft becomes "draft".
		if(formattedValue instanceof String){
			result += "\"";
			result += formattedValue;
			result += "\"";
		}
		else if(formattedValue instanceof Date){
			result += "datetime '" + JavaType2AASTypeUtil.getGeneralData(formattedValue).toString() + "'";
		}
		else {
			// Other types are written through string concatenation, so Integer 5 gives 5 and
			// Boolean true gives true.
			result += formattedValue;
		}
		return result;
	}
	
	/**
	 * Capitalizes only the first character: status becomes Status and x becomes X. An empty input
	 * makes substring throw StringIndexOutOfBoundsException and a null input throws
	 * NullPointerException; getCpxRule catches both.
	 */
	private String upcaseFirstChar(String input) {
		if(input.length() == 1) {
			return input.toUpperCase();
		}
		else {
			return input.substring(0, 1).toUpperCase() + input.substring(1);
		}
	}
}
