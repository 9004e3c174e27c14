/*
 * Instantiates decorator classes by name, as listed by per-form registry singletons, and applies
 * them to Gantt task, group and resource components, query filters, query field sets and built
 * data maps. The component methods chain decorators: each new instance wraps the current component
 * and copies its data object, context and parent, so the last class in the list ends up outermost.
 * Those three methods share a concurrent cache of no-arg constructors keyed by class name. The
 * other methods load the class and call newInstance on every call. Exceptions inside each
 * decorating block are logged rather than thrown, so callers get a partly decorated result, or
 * null for all-task decoration.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.builder;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.gantt.ganttmodel.AllTaskDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.EntityFieldDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttAfterBuildDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttAfterBuildSchemeDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttDataDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGroupDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttResourceDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.ResourceFilterDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.TaskFilterDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractAfterBuildDecorator;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractAllTaskDecorator;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractEntityFieldDecorator;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttDecorator;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGroupDecorator;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractResourceDecorator;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractResourceFilterDecorator;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractTaskFilterDecorator;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 各类装饰器构造工厂类
 */
public class DecoratorFactoryBuilder {
    private static final Log logger = LogFactory.getLog(GanttModelBuilder.class);
    /** 构造器缓存，减少反射操作对性能的影响 */
    private static final Map<String, Constructor<?>> CONSTRUCTOR_CACHE = new ConcurrentHashMap<String, Constructor<?>>(16);

    /**
     * 任务装饰
     *
     * @param metaKey   表单id
     * @param component 需要装饰服务
     * @return AbstractGanttComponent
     */
    @Deprecated
    public static AbstractGanttComponent makeDecorators(String metaKey, AbstractGanttComponent component) {
        // Kept for old callers: returns the given component untouched and applies no decorators.
        return component;
    }

    /**
     * 任务装饰――》任务层级装饰
     *
     * @param metaKey   表单id
     * @param component 需要装饰服务
     * @return AbstractGanttComponent
     */
    @Deprecated
    public static AbstractGanttComponent makeDecorators(String metaKey, String billFormId, AbstractGanttComponent component) {
        // Like the two-argument overload, this does no decoration; use getTaskDecoratorClass with
        // getAbstractGanttComponent instead.
        return component;
    }

    /**
     * Resolves the task decorator list with a fallback order, for example billFormId "A" and
     * metaKey "B" try key "AB" first, then "B", then give an empty list, so the result is never
     * null; a null billFormId or metaKey throws from concat.
     */
    public static List<String> getTaskDecoratorClass(String metaKey, String billFormId) {
        List<String> decoratorClasses = GanttDecoratorSingleton.getSingleInstance().getDecoratorClass(billFormId.concat(metaKey));
        if (decoratorClasses == null) {
            decoratorClasses = GanttDecoratorSingleton.getSingleInstance().getDecoratorClass(metaKey);
        }
        if (decoratorClasses == null) {
            // Returning an empty list rather than null lets callers iterate without a null check.
            decoratorClasses = new ArrayList<>(16);
        }
        return decoratorClasses;
    }

    /**
     * Wraps the component once per class name in list order, so for [X, Y] the result is Y
     * wrapping X wrapping the original; a null or empty list returns the input unchanged.
     */
    public static AbstractGanttComponent getAbstractGanttComponent(AbstractGanttComponent component, List<String> decoratorClasses) {
        try {
            if (decoratorClasses != null) {
                for (String decoratorClassStr : decoratorClasses) {
                    // The no-arg constructor is cached per class name, so reflection lookup runs
                    // once per class across all threads; if loading fails, computeIfAbsent stores
                    // nothing and the RuntimeException reaches the outer catch, so the lookup is
                    // retried on the next call.
                    Constructor<?> constructor = CONSTRUCTOR_CACHE.computeIfAbsent(decoratorClassStr, k -> {
                        try {
                            Class<?> clazz = Class.forName(decoratorClassStr);
                            Constructor<?> declaredConstructor = clazz.getDeclaredConstructor();
                            return declaredConstructor;
                        } catch (ClassNotFoundException | NoSuchMethodException e) {
                            throw new RuntimeException(e);
                        }
                    });

                    // The class needs a no-arg constructor callable from here, otherwise
                    // newInstance throws and the chain stops.
                    Object instance = constructor.newInstance();
                    // A class that is not an AbstractGanttDecorator fails this cast; the loop then
                    // ends and the component decorated so far is returned.
                    AbstractGanttDecorator decorator = (AbstractGanttDecorator) instance;
                    decorator.setGanttDecorator(component);
                    // Data object, context and parent are taken from the current, possibly already
                    // decorated, component so that every layer sees the same values as the
                    // original.
                    decorator.setDynobj(component.getDynobj());
                    decorator.setContext(component.getContext());
                    decorator.setParentComponent(component.getParentComponent());
                    // The assignment happens only after setup succeeds, so a failure in a later
                    // decorator leaves the earlier wrappers in place.
                    component = decorator;
                }
            }
        } catch (Exception ex) {
            logger.error("装饰任务失败", ex);
        }

        return component;
    }

    /**
     * Same chaining and caching as getAbstractGanttComponent, but each class must be an
     * AbstractGroupDecorator.
     */
    public static AbstractGanttComponent getAbstractGroupComponent(AbstractGanttComponent component,
            List<String> decoratorClasses) {
        try {
            if (decoratorClasses != null) {
                for (String decoratorClassStr : decoratorClasses) {
                    Constructor<?> constructor = CONSTRUCTOR_CACHE.computeIfAbsent(decoratorClassStr, k -> {
                        try {
                            Class<?> clazz = Class.forName(decoratorClassStr);
                            Constructor<?> declaredConstructor = clazz.getDeclaredConstructor();
                            return declaredConstructor;
                        } catch (ClassNotFoundException | NoSuchMethodException e) {
                            throw new RuntimeException(e);
                        }
                    });

                    Object instance = constructor.newInstance();
                    AbstractGroupDecorator decorator = (AbstractGroupDecorator) instance;
                    decorator.setGanttDecorator(component);
                    decorator.setDynobj(component.getDynobj());
                    decorator.setContext(component.getContext());
                    decorator.setParentComponent(component.getParentComponent());
                    component = decorator;
                }
            }
        } catch (Exception ex) {
            logger.error("装饰任务失败", ex);
        }

        return component;
    }

    /**
     * 资源装饰
     *
     * @param metaKey   表单id
     * @param component 需要装饰服务
     * @return ResourceComponent
     */
    @Deprecated
    public static ResourceComponent decoratorResource(String metaKey, ResourceComponent component) {
        // Deprecated: returns the resource component unchanged.
        return component;
    }

    /**
     * 获取资源装饰器
     *
     * @param metaKey 单据ID
     * @return List
     */
    public static List<String> getDecoratorResourceClass(String metaKey) {
        // Unlike the task lookup there is no fallback key, so this may return null;
        // decoratorResource accepts null and returns the component as is.
        List<String> decoratorClasses = GanttResourceDecoratorSingleton.getSingleInstance().getDecoratorClass(metaKey);
        return decoratorClasses;
    }

    /**
     * 装饰资源
     *
     * @param component        资源组件
     * @param decoratorClasses 装饰器列表
     * @return ResourceComponent
     */
    public static ResourceComponent decoratorResource(ResourceComponent component, List<String> decoratorClasses) {
        // Same wrapping loop as the task version; each decorator must be an
        // AbstractResourceDecorator, which is assigned back as the ResourceComponent.
        try {
            if (decoratorClasses != null) {
                for (String decoratorClassStr : decoratorClasses) {
                    Constructor<?> constructor = CONSTRUCTOR_CACHE.computeIfAbsent(decoratorClassStr, k -> {
                        try {
                            Class<?> clazz = Class.forName(decoratorClassStr);
                            Constructor<?> declaredConstructor = clazz.getDeclaredConstructor();
                            return declaredConstructor;
                        } catch (ClassNotFoundException | NoSuchMethodException e) {
                            throw new RuntimeException(e);
                        }
                    });

                    Object instance = constructor.newInstance();
                    AbstractResourceDecorator decorator = (AbstractResourceDecorator) instance;
                    decorator.setGanttDecorator(component);
                    decorator.setDynobj(component.getDynobj());
                    decorator.setContext(component.getContext());
                    decorator.setParentComponent(component.getParentComponent());
                    component = decorator;
                }
            }
        } catch (Exception ex) {
            // A failure stops further wrapping; the component built up to that point is returned.
            logger.error("装饰资源失败：", ex);
        }
        return component;
    }

    /**
     * 任务分组装饰
     *
     * @param metaKey   表单id
     * @param component 需要装饰服务
     * @return AbstractGanttComponent
     */
    @Deprecated
    public static AbstractGanttComponent decoratorGroupTask(String metaKey, AbstractGanttComponent component) {
        // Deprecated: no group decoration is done here.
        return component;
    }

    /**
     * 获取分组装饰器
     *
     * @param metaKey 单据ID
     * @return List
     */
    public static List<String> getDecoratorGroupClass(String metaKey) {
        // May return null when nothing is registered for the key; getAbstractGroupComponent treats
        // null as no decorators.
        List<String> decoratorClasses = GanttGroupDecoratorSingleton.getSingleInstance().getDecoratorClass(metaKey);
        return decoratorClasses;
    }

    /**
     * Looks up at most one class name per task key and lets that decorator build the full task
     * list from the raw task rows.
     */
    public static List<GanttTaskModel> decoratorAllTasks(GanttBuildContext context, DynamicObject[] tasks, String pageId,
            String entryTag, String taskKey, DynamicObject mGanttSourceObj) {
        String decoratorClasses = AllTaskDecoratorSingleton.getSingleInstance().getDecoratorClass(taskKey);
        try {
            if (decoratorClasses == null) {
                // A null return means either no decorator is registered or decoration failed;
                // callers cannot tell the two apart from the value.
                return null;
            }
            Class<?> clazz = Class.forName(decoratorClasses);
            // The class is loaded and instantiated on each call, without the constructor cache.
            Object instance = clazz.newInstance();
            AbstractAllTaskDecorator decorator = (AbstractAllTaskDecorator) instance;
            decorator.setContext(context);
            decorator.setTasks(tasks);
            decorator.setPageId(pageId);
            decorator.setEntryTag(entryTag);
            decorator.setTaskKey(taskKey);
            decorator.setmGanttSourceObj(mGanttSourceObj);
            // All inputs are set before decoratorTasks runs, so the decorator sees the complete
            // task array and source object.
            return decorator.decoratorTasks();
        } catch (Exception ex) {
            logger.error("装饰所有横道失败：", ex);
        }
        return null;
    }

    /**
     * Runs every registered after-build decorator in list order on the same data map, so later
     * decorators see earlier changes; context must not be null, because getBillFormId is called
     * outside the try.
     */
    public static void afterDecorator(String taskEntityName, GanttBuildContext context, Map<String, Object> data) {
        List<String> decoratorClasses =
                GanttAfterBuildDecoratorSingleton.getSingleInstance().getDecoratorClass(taskEntityName, context.getBillFormId());
        try {
            if (decoratorClasses != null) {
                for (String decoratorClass : decoratorClasses) {
                    Class<?> clazz = Class.forName(decoratorClass);
                    Object instance = clazz.newInstance();
                    AbstractAfterBuildDecorator decorator = (AbstractAfterBuildDecorator) instance;
                    decorator.setContext(context);
                    // An exception here skips the remaining decorators but leaves the changes
                    // already made to data.
                    decorator.decorator(data);
                }
            }
        } catch (Exception ex) {
            logger.error("构建后数据装饰失败：", ex);
        }
    }

    /**
     * Same flow as afterDecorator, but reads its class list from the scheme-decorator registry for
     * the same entity and form.
     */
    public static void schemeDecorator(String taskEntityName, GanttBuildContext context, Map<String, Object> data) {
        List<String> decoratorClasses =
                GanttAfterBuildSchemeDecoratorSingleton.getSingleInstance().getDecoratorClass(taskEntityName, context.getBillFormId());
        try {
            if (decoratorClasses != null) {
                for (String decoratorClass : decoratorClasses) {
                    Class<?> clazz = Class.forName(decoratorClass);
                    Object instance = clazz.newInstance();
                    AbstractAfterBuildDecorator decorator = (AbstractAfterBuildDecorator) instance;
                    decorator.setContext(context);
                    decorator.decorator(data);
                }
            }
        } catch (Exception ex) {
            logger.error("构建后全局样式装饰失败：", ex);
        }
    }

    /**
     * Passes row and task lists to after-build decorators that take only a map.
     */
    public static void dataDecorator(String taskEntityName, GanttBuildContext context, List<GanttRowDataModel> rowDatas,
            List<GanttTaskModel> taskDatas) {
        List<String> decoratorClasses =
                GanttDataDecoratorSingleton.getSingleInstance().getDecoratorClass(taskEntityName, context.getBillFormId());
        try {
            if (decoratorClasses != null) {
                for (String decoratorClass : decoratorClasses) {
                    Class<?> clazz = Class.forName(decoratorClass);
                    Object instance = clazz.newInstance();
                    AbstractAfterBuildDecorator decorator = (AbstractAfterBuildDecorator) instance;
                    decorator.setContext(context);
                    // A new map is built per decorator, so replacing a map entry does not carry
                    // over to the next decorator, while changes made inside the two shared lists
                    // do.
                    Map<String, Object> dataMap = new HashMap<>(3);
                    dataMap.put("rowDatas", rowDatas);
                    dataMap.put("taskDatas", taskDatas);
                    decorator.decorator(dataMap);
                }
            }
        } catch (Exception ex) {
            logger.error("构建后数据装饰失败：", ex);
        }
    }

    @Deprecated
    public static void resourceFilterDecorator(String entityName, GanttBuildContext context, QFilter[] qFilters) {

    }

    /**
     * Decorators edit the caller's filter list in place; nothing is returned, and the list must
     * allow changes if a decorator adds to it.
     */
    public static void resourceFilterDecorator(String entityName, GanttBuildContext context, List<QFilter> qFilters) {
        List<String> decoratorClasses =
                ResourceFilterDecoratorSingleton.getSingleInstance().getDecoratorClass(entityName, context.getBillFormId());
        try {
            if (decoratorClasses != null) {
                for (String decoratorClass : decoratorClasses) {
                    Class<?> clazz = Class.forName(decoratorClass);
                    Object instance = clazz.newInstance();
                    AbstractResourceFilterDecorator decorator = (AbstractResourceFilterDecorator) instance;
                    decorator.setContext(context);
                    decorator.decorator(qFilters);
                }
            }
        } catch (Exception ex) {
            // A failing decorator leaves earlier filter changes in the list and skips the rest.
            logger.error("资源过滤条件装饰失败：", ex);
        }
    }

    /**
     * Same pattern as resourceFilterDecorator, driven by the task filter registry.
     */
    public static void taskFilterDecorator(String entityName, GanttBuildContext context, List<QFilter> qFilters) {
        List<String> decoratorClasses =
                TaskFilterDecoratorSingleton.getSingleInstance().getDecoratorClass(entityName, context.getBillFormId());
        try {
            if (decoratorClasses != null) {
                for (String decoratorClass : decoratorClasses) {
                    Class<?> clazz = Class.forName(decoratorClass);
                    Object instance = clazz.newInstance();
                    AbstractTaskFilterDecorator decorator = (AbstractTaskFilterDecorator) instance;
                    decorator.setContext(context);
                    decorator.decorator(qFilters);
                }
            }
        } catch (Exception ex) {
            logger.error("任务过滤条件装饰失败：", ex);
        }
    }

    /**
     * Decorators add or remove names in the given field set in place, before the caller runs its
     * query.
     */
    public static void entityFieldDecorator(String entityName, GanttBuildContext context, Set<String> fieldSet) {
        List<String> decoratorClasses =
                EntityFieldDecoratorSingleton.getSingleInstance().getDecoratorClass(entityName, context.getBillFormId());
        try {
            if (decoratorClasses != null) {
                for (String decoratorClass : decoratorClasses) {
                    Class<?> clazz = Class.forName(decoratorClass);
                    Object instance = clazz.newInstance();
                    AbstractEntityFieldDecorator decorator = (AbstractEntityFieldDecorator) instance;
                    decorator.setContext(context);
                    decorator.decorator(fieldSet);
                }
            }
        } catch (Exception ex) {
            logger.error("查询字段装饰失败：", ex);
        }
    }
}
