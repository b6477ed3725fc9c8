/*
 * DAO interface template with a get by id plus one findBy method for each entry in the columns
 * list.
 */
package ${targetPackage};

import java.util.List;

import ${domainPackage}.${domainName};

public interface ${domainName}Dao {
    ${domainName} get(${idType} ${idName});
<#list columns as column>
    List<${domainName}> findBy${column.javaProperty?cap_first}(${column.fullyQualifiedJavaType.shortName} ${column.javaProperty});
</#list>
}
