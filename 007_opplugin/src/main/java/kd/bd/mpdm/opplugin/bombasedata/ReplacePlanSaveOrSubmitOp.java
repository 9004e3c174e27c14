/*
 * Operation plugin for saving or submitting replacement plans. It does two things:
 * onPreparePropertys lists the fields to load, and onAddValidators registers ReplacePlanValidator
 * to run on the operation. The list covers the header, each main material row, each replacement
 * material row and the quantity rows nested under replacement rows. Fields absent from the list
 * are not loaded into the entities the operation receives, so any field the validation needs must
 * be added here.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 替代方案保存/提交OP
 */
public class ReplacePlanSaveOrSubmitOp extends AbstractOperationServicePlugIn {

    public ReplacePlanSaveOrSubmitOp() {
    }

    /**
     * Dotted keys follow the entry nesting. "mainmaterentry.x" names a main material row field and
     * "repmaterentry.x" names a replacement row field. "repmaterentry.qtyentry.x" names a field of
     * the quantity sub-entry inside each replacement row.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("byratio");
        e.getFieldKeys().add("isglobalrep");
        e.getFieldKeys().add("mainmaterentry.auxpty");
        e.getFieldKeys().add("mainmaterentry.material");
        e.getFieldKeys().add("mainmaterentry.bomversion");
        e.getFieldKeys().add("mainmaterentry.entrybyratio");
        e.getFieldKeys().add("mainmaterentry.entryreplacemethod");
        e.getFieldKeys().add("mainmaterentry.replaceratio");
        e.getFieldKeys().add("mainmaterentry.entryqtytype");
        e.getFieldKeys().add("mainmaterentry.entryeffectdate");
        e.getFieldKeys().add("mainmaterentry.entryinvaliddate");
        e.getFieldKeys().add("mainmaterentry.entryfixscrap");
        e.getFieldKeys().add("mainmaterentry.entryscraprate");
        e.getFieldKeys().add("mainmaterentry.repbynum");
        e.getFieldKeys().add("mainmaterentry.grouprepclass");
        e.getFieldKeys().add("mainmaterentry.kittingrepclass");
        e.getFieldKeys().add("repmaterentry.repauxpty");
        e.getFieldKeys().add("repmaterentry.repbomversion");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("mainmaterentry.isreplace");
        e.getFieldKeys().add("repmaterentry.isrep");
        e.getFieldKeys().add("mainmaterentry.priority");
        e.getFieldKeys().add("repmaterentry.repmole");
        e.getFieldKeys().add("repmaterentry.repdeno");
        e.getFieldKeys().add("repmaterentry.repmaterial");
        e.getFieldKeys().add("repmaterentry.reppriority");
        e.getFieldKeys().add("repmaterentry.repunit");
        e.getFieldKeys().add("repmaterentry.repeffectdate");
        e.getFieldKeys().add("repmaterentry.repinvaliddate");
        e.getFieldKeys().add("repmaterentry.repqtytype");
        e.getFieldKeys().add("repmaterentry.repfixscrap");
        e.getFieldKeys().add("repmaterentry.repreplaceratio");
        e.getFieldKeys().add("repmaterentry.repscraprate");
        // These quantity sub-entry fields hold a batch start and end quantity, a step-fix flag, a
        // numerator and denominator, and fixed scrap and scrap rate.
        e.getFieldKeys().add("repmaterentry.qtyentry.qtyentrybatchstartqty");
        e.getFieldKeys().add("repmaterentry.qtyentry.qtyentrybatchendqty");
        e.getFieldKeys().add("repmaterentry.qtyentry.qtyentryisstepfix");
        e.getFieldKeys().add("repmaterentry.qtyentry.qtyentryqtynumerator");
        e.getFieldKeys().add("repmaterentry.qtyentry.qtyentryqtydenominator");
        e.getFieldKeys().add("repmaterentry.qtyentry.qtyentryfixscrap");
        e.getFieldKeys().add("repmaterentry.qtyentry.qtyentryscraprate");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        // A new validator instance is created each time the platform raises this event.
        e.addValidator(new ReplacePlanValidator());
    }
}
