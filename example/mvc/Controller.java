/*
 * Controller template whose get method forwards the id to the per-domain service field.
 */
package ${controllerPackage};

import ${domainPackage}.${domainName};

public class ${domainName}Controller {
    private ${domainName}Service ${camelDomainName}Service;

    public ${domainName} get(${idType} ${idName}) {
        return ${camelDomainName}Service.get(${idName});
    }
}
