package cn.telvelin.coding;

/** 单次编辑：旧串、新串、是否全部替换。 */
record Edit(String oldS, String newS, boolean replaceAll) {}
