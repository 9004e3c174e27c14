// Stand-in for the platform's kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction: a business-rule action of an
// operation; it takes the operation plug-in events and runs as one.
package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {
}
