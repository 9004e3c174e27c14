/*
 * Narrows two lookups on a person-skill entry grid. The skill lookup offers only skills not
 * already chosen in any row of personskillentity. The proficiency lookup of a row offers only the
 * proficiency entries of that row's skill, read from the cached mpdm_skilldefine record. Both
 * lookups allow a single pick.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @desc: 技能明细 表单插件
 */
public class MPDMManuPersonSkillEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	public static final String SKILLPROFICIENCY = "skillproficiency";
    public static final String SKILL = "skill";
	public static final String SKILLDEFINE = "mpdm_skilldefine";
	public static final String PERSONSKILLENTITY = "personskillentity";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 熟练度
		BasedataEdit materialplan = this.getView().getControl(SKILLPROFICIENCY);
		// Each control is checked for null, so a form that lacks one field still gets the listener
		// on the other.
		if (materialplan != null) {
			materialplan.addBeforeF7SelectListener(this);
		}
        // 技能
        BasedataEdit skill = this.getView().getControl(SKILL);
        if (skill != null) {
            skill.addBeforeF7SelectListener(this);
        }
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		// Both controls share this listener, so the property name picks the filter to apply.
		switch (name) {
			case SKILLPROFICIENCY:
				skillProcBeforeF7Sel(evt);
				break;
            case SKILL:
                skillBeforeF7Sel(evt);
                break;
			default:
				break;
		}
	}

    /**
     * 技能 控制基础资料过滤
     * @param evt
     */
	private void skillBeforeF7Sel(BeforeF7SelectEvent evt) {
		ListShowParameter fsp = (ListShowParameter)evt.getFormShowParameter();
		DynamicObjectCollection preEntry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(PERSONSKILLENTITY);
		Set<Object> ids = new HashSet<>();
		// The current row's own skill is also in the collection, so it is excluded too, and rows
		// without a skill add nothing. Example: rows holding skills 1 and 2 leave a lookup of
		// every skill except 1 and 2.
		for (DynamicObject entry : preEntry) {
            DynamicObject skill = entry.getDynamicObject(SKILL);
            if (!Objects.isNull(skill)) {
                ids.add(skill.getPkValue());
            }
		}
		QFilter qFilter = new QFilter("id", "not in", ids);
		fsp.getListFilterParameter().setFilter(qFilter);
		fsp.setMultiSelect(false);
	}

    /**
     * 熟练度 控制基础资料过滤
     * @param evt
     */
	private void skillProcBeforeF7Sel(BeforeF7SelectEvent evt) {
		ListShowParameter fsp = (ListShowParameter)evt.getFormShowParameter();
		int row = evt.getRow();
		DynamicObject skill = (DynamicObject)this.getModel().getValue(SKILL, row);
		// A row with no skill has nothing to filter by, so the lookup is cancelled and the user is
		// told to pick a skill first.
		if (Objects.isNull(skill)) {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请先选择技能。", "MPDMManuPersonSkillEditPlugin_0", "bd-mpdm-formplugin", new Object[0]));
			return;
		}
		Object pkValue = skill.getPkValue();
		DynamicObject skillDefine = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(pkValue, SKILLDEFINE);
		// If the skill record is not found, the lookup opens without this filter.
		if (Objects.isNull(skillDefine)) {
			return;
		}
		DynamicObjectCollection entrys = skillDefine.getDynamicObjectCollection("skillproficiencyentry");
		// The keys of the skill's proficiency entry rows become the only allowed ids.
		Set<Object> ids = (Set)entrys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
		QFilter qFilter = new QFilter("id", "in",ids);
		fsp.getListFilterParameter().setFilter(qFilter);
		fsp.setMultiSelect(false);
	}

}
