/*
 * Service interface template declaring a single lookup by id, filled in per domain.
 */
package ${controllerPackage};

import ${domainPackage}.${domainName};

public interface ${domainName}Service {
    ${domainName} get(${idType} ${idName});
}
