/*
 * Holds a camera's settings definition as one tree of immutable Wire messages. The root keeps
 * lists of Mode (each with Setting and then SettingOption), Filter (ActivatedBy and Blacklist),
 * DisplayHint (SettingHint and CommandHint), Command and ModeMap. Shared enums describe widgets
 * and mode mappings. Every message is made either by decoding bytes through its ADAPTER or by
 * filling a Builder bottom-up and calling build. Changes go through newBuilder, which copies the
 * values back into a mutable builder. Parts refer to each other only by plain ids and keys, never
 * by object references.
 */
package com.torterex.wsdk.domain.camera.network.dto.settings;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.util.List;

import okio.ByteString;

//
// A camera's settings definition (settings JSON) as a protobuf message: modes with their settings,
// filters, display hints, commands and mode maps. Cached in this form by CameraDefinitionHelper.
//
public final class Settings extends Message<Settings, Settings.Builder> {
    public static final ProtoAdapter<Settings> ADAPTER = ProtoAdapter.newMessageAdapter(Settings.class);

    private static final long serialVersionUID = 0L;

    /**
     * Scalar fields are boxed, so a field absent from decoded bytes stays null rather than zero.
     * Code reading schema_version or the two version numbers has to handle null before unboxing.
     */
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#INT32"
    )
    public final Integer schema_version;

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#INT32"
    )
    public final Integer version_major;

    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#INT32"
    )
    public final Integer version_minor;

    /**
     * The tag numbers 4 to 8 identify these lists in previously encoded bytes. Changing a tag, or
     * reusing one for another field, makes old data decode into the wrong field or be dropped as
     * unknown.
     */
    @WireField(
            tag = 4,
            adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$Mode#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<Mode> modes;

    @WireField(
            tag = 5,
            adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$Filter#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<Filter> filters;

    @WireField(
            tag = 6,
            adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$DisplayHint#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<DisplayHint> displayHints;

    @WireField(
            tag = 7,
            adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$Command#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<Command> commands;

    @WireField(
            tag = 8,
            adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$ModeMap#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<ModeMap> modeMaps;

    /**
     * Each list is copied into an unmodifiable list, so later changes to the caller's list, often
     * a Builder's list, do not reach this message, while scalars are stored as given. The string
     * passed with each list is its field name.
     */
    public Settings(Integer schema_version, Integer version_major, Integer version_minor, List<Mode> modes, List<Filter> filters, List<DisplayHint> displayHints, List<Command> commands, List<ModeMap> modeMaps, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.schema_version = schema_version;
        this.version_major = version_major;
        this.version_minor = version_minor;
        this.modes = Internal.immutableCopyOf("modes", modes);
        this.filters = Internal.immutableCopyOf("filters", filters);
        this.displayHints = Internal.immutableCopyOf("displayHints", displayHints);
        this.commands = Internal.immutableCopyOf("commands", commands);
        this.modeMaps = Internal.immutableCopyOf("modeMaps", modeMaps);
    }

    /**
     * The builder receives its own list copies, so adding to builder.modes or any other builder
     * list leaves this message unchanged. The unknown fields travel with the builder so that they
     * survive a rebuild.
     */
    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.schema_version = schema_version;
        builder.version_major = version_major;
        builder.version_minor = version_minor;
        builder.modes = Internal.copyOf("modes", modes);
        builder.filters = Internal.copyOf("filters", filters);
        builder.displayHints = Internal.copyOf("displayHints", displayHints);
        builder.commands = Internal.copyOf("commands", commands);
        builder.modeMaps = Internal.copyOf("modeMaps", modeMaps);
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    /**
     * The fields are public and mutable, so a caller can either use the chained setters or write
     * to the fields directly, for example builder.modes.add(mode).
     */
    public static final class Builder extends Message.Builder<Settings, Builder> {
        public Integer schema_version;

        public Integer version_major;

        public Integer version_minor;

        public List<Mode> modes;

        public List<Filter> filters;

        public List<DisplayHint> displayHints;

        public List<Command> commands;

        public List<ModeMap> modeMaps;

        /**
         * The lists start empty rather than null, so adding to them needs no setter call first. A
         * fresh builder built at once yields a Settings with five empty lists and three null
         * version fields.
         */
        public Builder() {
            modes = Internal.newMutableList();
            filters = Internal.newMutableList();
            displayHints = Internal.newMutableList();
            commands = Internal.newMutableList();
            modeMaps = Internal.newMutableList();
        }

        public Builder schema_version(Integer schema_version) {
            this.schema_version = schema_version;
            return this;
        }

        public Builder version_major(Integer version_major) {
            this.version_major = version_major;
            return this;
        }

        public Builder version_minor(Integer version_minor) {
            this.version_minor = version_minor;
            return this;
        }

        /**
         * The setter keeps the caller's list itself, not a copy, after checking its elements for
         * null. Anything added to that list before build() still ends up in the message, because
         * the copy is made only in the constructor.
         */
        public Builder modes(List<Mode> modes) {
            Internal.checkElementsNotNull(modes);
            this.modes = modes;
            return this;
        }

        public Builder filters(List<Filter> filters) {
            Internal.checkElementsNotNull(filters);
            this.filters = filters;
            return this;
        }

        public Builder displayHints(List<DisplayHint> displayHints) {
            Internal.checkElementsNotNull(displayHints);
            this.displayHints = displayHints;
            return this;
        }

        public Builder commands(List<Command> commands) {
            Internal.checkElementsNotNull(commands);
            this.commands = commands;
            return this;
        }

        public Builder modeMaps(List<ModeMap> modeMaps) {
            Internal.checkElementsNotNull(modeMaps);
            this.modeMaps = modeMaps;
            return this;
        }

        /**
         * Each call takes a new snapshot of the builder's current state, so the builder can be
         * edited and built again without changing messages it produced before.
         */
        @Override
        public Settings build() {
            return new Settings(schema_version, version_major, version_minor, modes, filters, displayHints, commands, modeMaps, buildUnknownFields());
        }
    }

    // A camera mode and the settings it offers
    public static final class Mode extends Message<Mode, Mode.Builder> {
        /**
         * The adapter string on Settings.modes refers to this ADAPTER as Settings$Mode, with '$'
         * marking the nested class, so the nesting of Mode is part of that reference.
         */
        public static final ProtoAdapter<Mode> ADAPTER = ProtoAdapter.newMessageAdapter(Mode.class);

        private static final long serialVersionUID = 0L;

        /**
         * display_name, path_segment and value are independent optional fields. Nothing here
         * checks that value or path_segment is unique among a Settings' modes.
         */
        @WireField(
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String display_name;

        @WireField(
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String path_segment;

        @WireField(
                tag = 3,
                adapter = "com.squareup.wire.ProtoAdapter#INT32"
        )
        public final Integer value;

        /**
         * The settings list is local to this mode, so a setting offered in two modes appears as
         * two separate Setting messages, one in each mode's list.
         */
        @WireField(
                tag = 4,
                adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$Mode$Setting#ADAPTER",
                label = WireField.Label.REPEATED
        )
        public final List<Setting> settings;

        /**
         * The settings list is copied into an unmodifiable list, as in the root constructor, so
         * the Mode owns its list from here on.
         */
        public Mode(String display_name, String path_segment, Integer value, List<Setting> settings, ByteString unknownFields) {
            super(ADAPTER, unknownFields);
            this.display_name = display_name;
            this.path_segment = path_segment;
            this.value = value;
            this.settings = Internal.immutableCopyOf("settings", settings);
        }

        @Override
        public Builder newBuilder() {
            Builder builder = new Builder();
            builder.display_name = display_name;
            builder.path_segment = path_segment;
            builder.value = value;
            // The list copy lets an edited builder grow or shrink the settings without touching
            // this Mode or any Settings that contains it.
            builder.settings = Internal.copyOf("settings", settings);
            builder.addUnknownFields(unknownFields());
            return builder;
        }

        public static final class Builder extends Message.Builder<Mode, Builder> {
            public String display_name;

            public String path_segment;

            public Integer value;

            public List<Setting> settings;

            /**
             * Starting settings as an empty list lets settings.add(...) be called on a new builder
             * straight away.
             */
            public Builder() {
                settings = Internal.newMutableList();
            }

            public Builder display_name(String display_name) {
                this.display_name = display_name;
                return this;
            }

            public Builder path_segment(String path_segment) {
                this.path_segment = path_segment;
                return this;
            }

            public Builder value(Integer value) {
                this.value = value;
                return this;
            }

            /**
             * As with the root setters, the list passed in is kept by reference until build copies
             * it.
             */
            public Builder settings(List<Setting> settings) {
                Internal.checkElementsNotNull(settings);
                this.settings = settings;
                return this;
            }

            @Override
            public Mode build() {
                return new Mode(display_name, path_segment, value, settings, buildUnknownFields());
            }
        }

        // A setting of a mode, with its options
        public static final class Setting extends Message<Setting, Setting.Builder> {
            /**
             * Setting is nested inside Mode, so its adapter path reads Settings$Mode$Setting, and
             * moving the class out of Mode means updating the string on Mode.settings.
             */
            public static final ProtoAdapter<Setting> ADAPTER = ProtoAdapter.newMessageAdapter(Setting.class);

            private static final long serialVersionUID = 0L;

            @WireField(
                    tag = 1,
                    adapter = "com.squareup.wire.ProtoAdapter#STRING"
            )
            public final String display_name;

            @WireField(
                    tag = 2,
                    adapter = "com.squareup.wire.ProtoAdapter#STRING"
            )
            public final String path_segment;

            /**
             * id is a plain Integer. The other setting ids in this file (ActivatedBy.setting_id,
             * Blacklist.setting_id, SettingHint.setting_id) are also numbers, not references, so
             * linking them to a Setting means matching id values.
             */
            @WireField(
                    tag = 3,
                    adapter = "com.squareup.wire.ProtoAdapter#INT32"
            )
            public final Integer id;

            /**
             * Options are kept in the order they were added or decoded, since nothing here sorts
             * them.
             */
            @WireField(
                    tag = 4,
                    adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$Mode$Setting$SettingOption#ADAPTER",
                    label = WireField.Label.REPEATED
            )
            public final List<SettingOption> options;

            /**
             * Only options needs copying, because the other three fields are immutable strings or
             * boxed integers stored as given.
             */
            public Setting(String display_name, String path_segment, Integer id, List<SettingOption> options, ByteString unknownFields) {
                super(ADAPTER, unknownFields);
                this.display_name = display_name;
                this.path_segment = path_segment;
                this.id = id;
                this.options = Internal.immutableCopyOf("options", options);
            }

            @Override
            public Builder newBuilder() {
                Builder builder = new Builder();
                builder.display_name = display_name;
                builder.path_segment = path_segment;
                builder.id = id;
                builder.options = Internal.copyOf("options", options);
                builder.addUnknownFields(unknownFields());
                return builder;
            }

            public static final class Builder extends Message.Builder<Setting, Builder> {
                public String display_name;

                public String path_segment;

                public Integer id;

                public List<SettingOption> options;

                /**
                 * The options list starts empty so a builder can collect options one by one.
                 */
                public Builder() {
                    options = Internal.newMutableList();
                }

                public Builder display_name(String display_name) {
                    this.display_name = display_name;
                    return this;
                }

                public Builder path_segment(String path_segment) {
                    this.path_segment = path_segment;
                    return this;
                }

                public Builder id(Integer id) {
                    this.id = id;
                    return this;
                }

                /**
                 * Elements are checked for null here, because a null option would fail later when
                 * the message is encoded.
                 */
                public Builder options(List<SettingOption> options) {
                    Internal.checkElementsNotNull(options);
                    this.options = options;
                    return this;
                }

                @Override
                public Setting build() {
                    return new Setting(display_name, path_segment, id, options, buildUnknownFields());
                }
            }

            // One value a setting can take
            public static final class SettingOption extends Message<SettingOption, SettingOption.Builder> {
                /**
                 * SettingOption is the leaf of the Mode tree and has no list fields, so its
                 * builder constructor has nothing to set up.
                 */
                public static final ProtoAdapter<SettingOption> ADAPTER = ProtoAdapter.newMessageAdapter(SettingOption.class);

                private static final long serialVersionUID = 0L;

                @WireField(
                        tag = 1,
                        adapter = "com.squareup.wire.ProtoAdapter#STRING"
                )
                public final String display_name;

                /**
                 * value is a boxed Integer, so an option decoded without tag 2 has a null value,
                 * and a caller comparing it with an int must check for null first.
                 */
                @WireField(
                        tag = 2,
                        adapter = "com.squareup.wire.ProtoAdapter#INT32"
                )
                public final Integer value;

                public SettingOption(String display_name, Integer value, ByteString unknownFields) {
                    super(ADAPTER, unknownFields);
                    this.display_name = display_name;
                    this.value = value;
                }

                /**
                 * newBuilder copies just the two scalars and the unknown fields, since there is no
                 * list to copy.
                 */
                @Override
                public Builder newBuilder() {
                    Builder builder = new Builder();
                    builder.display_name = display_name;
                    builder.value = value;
                    builder.addUnknownFields(unknownFields());
                    return builder;
                }

                public static final class Builder extends Message.Builder<SettingOption, Builder> {
                    public String display_name;

                    public Integer value;

                    public Builder() {
                    }

                    public Builder display_name(String display_name) {
                        this.display_name = display_name;
                        return this;
                    }

                    public Builder value(Integer value) {
                        this.value = value;
                        return this;
                    }

                    @Override
                    public SettingOption build() {
                        // The built option keeps any unknown fields the builder collected, for
                        // example from bytes written with a newer field set.
                        return new SettingOption(display_name, value, buildUnknownFields());
                    }
                }
            }
        }
    }

    // Hides setting values while its conditions hold
    public static final class Filter extends Message<Filter, Filter.Builder> {
        /**
         * Filter's ADAPTER is named by the adapter string on Settings.filters, so renaming or
         * moving Filter needs that string updated.
         */
        public static final ProtoAdapter<Filter> ADAPTER = ProtoAdapter.newMessageAdapter(Filter.class);

        private static final long serialVersionUID = 0L;

        /**
         * activated_by is repeated, while blacklist below is a single message that is null when
         * absent. A filter can therefore list several conditions but names one blacklist.
         */
        @WireField(
                tag = 1,
                adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$Filter$ActivatedBy#ADAPTER",
                label = WireField.Label.REPEATED
        )
        public final List<ActivatedBy> activated_by;

        @WireField(
                tag = 2,
                adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$Filter$Blacklist#ADAPTER"
        )
        public final Blacklist blacklist;

        /**
         * activated_by gets an unmodifiable copy, while blacklist is stored by reference, which is
         * sound because Blacklist is itself immutable.
         */
        public Filter(List<ActivatedBy> activated_by, Blacklist blacklist, ByteString unknownFields) {
            super(ADAPTER, unknownFields);
            this.activated_by = Internal.immutableCopyOf("activated_by", activated_by);
            this.blacklist = blacklist;
        }

        @Override
        public Builder newBuilder() {
            Builder builder = new Builder();
            builder.activated_by = Internal.copyOf("activated_by", activated_by);
            builder.blacklist = blacklist;
            builder.addUnknownFields(unknownFields());
            return builder;
        }

        public static final class Builder extends Message.Builder<Filter, Builder> {
            public List<ActivatedBy> activated_by;

            public Blacklist blacklist;

            /**
             * Only activated_by needs an empty starting list, because blacklist is a single
             * message that stays null until set.
             */
            public Builder() {
                activated_by = Internal.newMutableList();
            }

            public Builder activated_by(List<ActivatedBy> activated_by) {
                Internal.checkElementsNotNull(activated_by);
                this.activated_by = activated_by;
                return this;
            }

            public Builder blacklist(Blacklist blacklist) {
                this.blacklist = blacklist;
                return this;
            }

            @Override
            public Filter build() {
                return new Filter(activated_by, blacklist, buildUnknownFields());
            }
        }

        // A filter condition: status id (id) or setting id with its value(s)
        public static final class ActivatedBy extends Message<ActivatedBy, ActivatedBy.Builder> {
            /**
             * ActivatedBy is nested in Filter, so its adapter path reads
             * Settings$Filter$ActivatedBy.
             */
            public static final ProtoAdapter<ActivatedBy> ADAPTER = ProtoAdapter.newMessageAdapter(ActivatedBy.class);

            private static final long serialVersionUID = 0L;

            @WireField(
                    tag = 1,
                    adapter = "com.squareup.wire.ProtoAdapter#INT32"
            )
            public final Integer id;

            /**
             * setting_id and setting_value are optional boxed Integers, so a condition that uses
             * only id decodes with both of them null.
             */
            @WireField(
                    tag = 2,
                    adapter = "com.squareup.wire.ProtoAdapter#INT32"
            )
            public final Integer setting_id;

            @WireField(
                    tag = 3,
                    adapter = "com.squareup.wire.ProtoAdapter#INT32"
            )
            public final Integer setting_value;

            /**
             * values is a repeated list kept alongside the single setting_value. Both can be
             * filled at once, because nothing here makes them exclusive.
             */
            @WireField(
                    tag = 4,
                    adapter = "com.squareup.wire.ProtoAdapter#INT32",
                    label = WireField.Label.REPEATED
            )
            public final List<Integer> values;

            /**
             * values is copied into an unmodifiable list, so a List<Integer> passed in can be
             * reused by the caller afterwards.
             */
            public ActivatedBy(Integer id, Integer setting_id, Integer setting_value, List<Integer> values, ByteString unknownFields) {
                super(ADAPTER, unknownFields);
                this.id = id;
                this.setting_id = setting_id;
                this.setting_value = setting_value;
                this.values = Internal.immutableCopyOf("values", values);
            }

            @Override
            public Builder newBuilder() {
                Builder builder = new Builder();
                builder.id = id;
                builder.setting_id = setting_id;
                builder.setting_value = setting_value;
                builder.values = Internal.copyOf("values", values);
                builder.addUnknownFields(unknownFields());
                return builder;
            }

            public static final class Builder extends Message.Builder<ActivatedBy, Builder> {
                public Integer id;

                public Integer setting_id;

                public Integer setting_value;

                public List<Integer> values;

                public Builder() {
                    values = Internal.newMutableList();
                }

                public Builder id(Integer id) {
                    this.id = id;
                    return this;
                }

                public Builder setting_id(Integer setting_id) {
                    this.setting_id = setting_id;
                    return this;
                }

                public Builder setting_value(Integer setting_value) {
                    this.setting_value = setting_value;
                    return this;
                }

                /**
                 * checkElementsNotNull matters for a List<Integer>, because a null element could
                 * not be encoded as an int32.
                 */
                public Builder values(List<Integer> values) {
                    Internal.checkElementsNotNull(values);
                    this.values = values;
                    return this;
                }

                @Override
                public ActivatedBy build() {
                    return new ActivatedBy(id, setting_id, setting_value, values, buildUnknownFields());
                }
            }
        }

        // The setting values a filter hides
        public static final class Blacklist extends Message<Blacklist, Blacklist.Builder> {
            /**
             * Blacklist pairs one setting id with the list of values it names, and it appears in
             * Filter only as the single blacklist field.
             */
            public static final ProtoAdapter<Blacklist> ADAPTER = ProtoAdapter.newMessageAdapter(Blacklist.class);

            private static final long serialVersionUID = 0L;

            @WireField(
                    tag = 1,
                    adapter = "com.squareup.wire.ProtoAdapter#INT32"
            )
            public final Integer setting_id;

            /**
             * values keeps its given order and may hold duplicates, since nothing here
             * deduplicates or sorts it.
             */
            @WireField(
                    tag = 2,
                    adapter = "com.squareup.wire.ProtoAdapter#INT32",
                    label = WireField.Label.REPEATED
            )
            public final List<Integer> values;

            public Blacklist(Integer setting_id, List<Integer> values, ByteString unknownFields) {
                super(ADAPTER, unknownFields);
                this.setting_id = setting_id;
                this.values = Internal.immutableCopyOf("values", values);
            }

            @Override
            public Builder newBuilder() {
                Builder builder = new Builder();
                builder.setting_id = setting_id;
                builder.values = Internal.copyOf("values", values);
                builder.addUnknownFields(unknownFields());
                return builder;
            }

            public static final class Builder extends Message.Builder<Blacklist, Builder> {
                public Integer setting_id;

                public List<Integer> values;

                public Builder() {
                    values = Internal.newMutableList();
                }

                public Builder setting_id(Integer setting_id) {
                    this.setting_id = setting_id;
                    return this;
                }

                public Builder values(List<Integer> values) {
                    Internal.checkElementsNotNull(values);
                    this.values = values;
                    return this;
                }

                @Override
                public Blacklist build() {
                    return new Blacklist(setting_id, values, buildUnknownFields());
                }
            }
        }
    }

    // A settings section: the settings and commands shown together
    public static final class DisplayHint extends Message<DisplayHint, DisplayHint.Builder> {
        /**
         * DisplayHint groups hints under a key and a display name, and nothing here checks that
         * keys are unique across Settings.displayHints.
         */
        public static final ProtoAdapter<DisplayHint> ADAPTER = ProtoAdapter.newMessageAdapter(DisplayHint.class);

        private static final long serialVersionUID = 0L;

        @WireField(
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String key;

        @WireField(
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String display_name;

        /**
         * settingHints and commandHints are separate lists, so combining settings and commands in
         * one ordering has to be done by the code that reads them, for example by precedence.
         */
        @WireField(
                tag = 3,
                adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$DisplayHint$SettingHint#ADAPTER",
                label = WireField.Label.REPEATED
        )
        public final List<SettingHint> settingHints;

        @WireField(
                tag = 4,
                adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$DisplayHint$CommandHint#ADAPTER",
                label = WireField.Label.REPEATED
        )
        public final List<CommandHint> commandHints;

        /**
         * Both hint lists are copied into unmodifiable lists, while key and display_name are
         * stored as given.
         */
        public DisplayHint(String key, String display_name, List<SettingHint> settingHints, List<CommandHint> commandHints, ByteString unknownFields) {
            super(ADAPTER, unknownFields);
            this.key = key;
            this.display_name = display_name;
            this.settingHints = Internal.immutableCopyOf("settingHints", settingHints);
            this.commandHints = Internal.immutableCopyOf("commandHints", commandHints);
        }

        @Override
        public Builder newBuilder() {
            Builder builder = new Builder();
            builder.key = key;
            builder.display_name = display_name;
            builder.settingHints = Internal.copyOf("settingHints", settingHints);
            builder.commandHints = Internal.copyOf("commandHints", commandHints);
            builder.addUnknownFields(unknownFields());
            return builder;
        }

        public static final class Builder extends Message.Builder<DisplayHint, Builder> {
            public String key;

            public String display_name;

            public List<SettingHint> settingHints;

            public List<CommandHint> commandHints;

            /**
             * Both lists start empty, so a section can be built by adding hints without calling
             * the setters.
             */
            public Builder() {
                settingHints = Internal.newMutableList();
                commandHints = Internal.newMutableList();
            }

            public Builder key(String key) {
                this.key = key;
                return this;
            }

            public Builder display_name(String display_name) {
                this.display_name = display_name;
                return this;
            }

            public Builder settingHints(List<SettingHint> settingHints) {
                Internal.checkElementsNotNull(settingHints);
                this.settingHints = settingHints;
                return this;
            }

            public Builder commandHints(List<CommandHint> commandHints) {
                Internal.checkElementsNotNull(commandHints);
                this.commandHints = commandHints;
                return this;
            }

            @Override
            public DisplayHint build() {
                return new DisplayHint(key, display_name, settingHints, commandHints, buildUnknownFields());
            }
        }

        // Places a command in a section
        public static final class CommandHint extends Message<CommandHint, CommandHint.Builder> {
            /**
             * CommandHint is nested in DisplayHint, so its adapter path reads
             * Settings$DisplayHint$CommandHint.
             */
            public static final ProtoAdapter<CommandHint> ADAPTER = ProtoAdapter.newMessageAdapter(CommandHint.class);

            private static final long serialVersionUID = 0L;

            /**
             * command_key is a plain string, so nothing here ties it to an entry in
             * Settings.commands. A reader looks a command up by comparing strings.
             */
            @WireField(
                    tag = 1,
                    adapter = "com.squareup.wire.ProtoAdapter#STRING"
            )
            public final String command_key;

            /**
             * precedence is stored only, and no list here is sorted by it. A null precedence
             * simply means tag 2 was absent.
             */
            @WireField(
                    tag = 2,
                    adapter = "com.squareup.wire.ProtoAdapter#INT32"
            )
            public final Integer precedence;

            public CommandHint(String command_key, Integer precedence, ByteString unknownFields) {
                super(ADAPTER, unknownFields);
                this.command_key = command_key;
                this.precedence = precedence;
            }

            @Override
            public Builder newBuilder() {
                Builder builder = new Builder();
                builder.command_key = command_key;
                builder.precedence = precedence;
                builder.addUnknownFields(unknownFields());
                return builder;
            }

            public static final class Builder extends Message.Builder<CommandHint, Builder> {
                public String command_key;

                public Integer precedence;

                public Builder() {
                }

                public Builder command_key(String command_key) {
                    this.command_key = command_key;
                    return this;
                }

                public Builder precedence(Integer precedence) {
                    this.precedence = precedence;
                    return this;
                }

                @Override
                public CommandHint build() {
                    return new CommandHint(command_key, precedence, buildUnknownFields());
                }
            }
        }

        // Places a setting in a section and says how it is shown
        public static final class SettingHint extends Message<SettingHint, SettingHint.Builder> {
            /**
             * SettingHint names its setting by the number setting_id, not by a Setting reference,
             * and gives it a widget_type.
             */
            public static final ProtoAdapter<SettingHint> ADAPTER = ProtoAdapter.newMessageAdapter(SettingHint.class);

            private static final long serialVersionUID = 0L;

            @WireField(
                    tag = 1,
                    adapter = "com.squareup.wire.ProtoAdapter#INT32"
            )
            public final Integer setting_id;

            /**
             * widget_type uses the shared WidgetType enum declared at the end of Settings, the
             * same one Command.widget_type uses.
             */
            @WireField(
                    tag = 2,
                    adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$WidgetType#ADAPTER"
            )
            public final WidgetType widget_type;

            @WireField(
                    tag = 3,
                    adapter = "com.squareup.wire.ProtoAdapter#INT32"
            )
            public final Integer precedence;

            /**
             * All three fields are immutable values, so the constructor stores them directly
             * without copying.
             */
            public SettingHint(Integer setting_id, WidgetType widget_type, Integer precedence, ByteString unknownFields) {
                super(ADAPTER, unknownFields);
                this.setting_id = setting_id;
                this.widget_type = widget_type;
                this.precedence = precedence;
            }

            @Override
            public Builder newBuilder() {
                Builder builder = new Builder();
                builder.setting_id = setting_id;
                builder.widget_type = widget_type;
                builder.precedence = precedence;
                builder.addUnknownFields(unknownFields());
                return builder;
            }

            public static final class Builder extends Message.Builder<SettingHint, Builder> {
                public Integer setting_id;

                public WidgetType widget_type;

                public Integer precedence;

                public Builder() {
                }

                public Builder setting_id(Integer setting_id) {
                    this.setting_id = setting_id;
                    return this;
                }

                public Builder widget_type(WidgetType widget_type) {
                    this.widget_type = widget_type;
                    return this;
                }

                public Builder precedence(Integer precedence) {
                    this.precedence = precedence;
                    return this;
                }

                @Override
                public SettingHint build() {
                    return new SettingHint(setting_id, widget_type, precedence, buildUnknownFields());
                }
            }
        }
    }

    // A camera command and the networks that carry it
    public static final class Command extends Message<Command, Command.Builder> {
        /**
         * Command's ADAPTER is the one named by the adapter string on Settings.commands.
         */
        public static final ProtoAdapter<Command> ADAPTER = ProtoAdapter.newMessageAdapter(Command.class);

        private static final long serialVersionUID = 0L;

        @WireField(
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String key;

        @WireField(
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String display_name;

        @WireField(
                tag = 3,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String url;

        /**
         * network_types is a repeated string, kept in the order given, and it is copied like every
         * other list in this file.
         */
        @WireField(
                tag = 4,
                adapter = "com.squareup.wire.ProtoAdapter#STRING",
                label = WireField.Label.REPEATED
        )
        public final List<String> network_types;

        @WireField(
                tag = 5,
                adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$WidgetType#ADAPTER"
        )
        public final WidgetType widget_type;

        /**
         * regex, min_length and max_length are only stored. Nothing here compiles the regex or
         * checks that min_length is at most max_length, so any validation of input against them
         * happens in the code that reads them.
         */
        @WireField(
                tag = 6,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String regex;

        @WireField(
                tag = 7,
                adapter = "com.squareup.wire.ProtoAdapter#INT32"
        )
        public final Integer min_length;

        @WireField(
                tag = 8,
                adapter = "com.squareup.wire.ProtoAdapter#INT32"
        )
        public final Integer max_length;

        /**
         * Only network_types is copied; the seven other values are strings, Integers or an enum
         * constant and are stored as given.
         */
        public Command(String key, String display_name, String url, List<String> network_types, WidgetType widget_type, String regex, Integer min_length, Integer max_length, ByteString unknownFields) {
            super(ADAPTER, unknownFields);
            this.key = key;
            this.display_name = display_name;
            this.url = url;
            this.network_types = Internal.immutableCopyOf("network_types", network_types);
            this.widget_type = widget_type;
            this.regex = regex;
            this.min_length = min_length;
            this.max_length = max_length;
        }

        @Override
        public Builder newBuilder() {
            Builder builder = new Builder();
            builder.key = key;
            builder.display_name = display_name;
            builder.url = url;
            builder.network_types = Internal.copyOf("network_types", network_types);
            builder.widget_type = widget_type;
            builder.regex = regex;
            builder.min_length = min_length;
            builder.max_length = max_length;
            builder.addUnknownFields(unknownFields());
            return builder;
        }

        public static final class Builder extends Message.Builder<Command, Builder> {
            public String key;

            public String display_name;

            public String url;

            public List<String> network_types;

            public WidgetType widget_type;

            public String regex;

            public Integer min_length;

            public Integer max_length;

            /**
             * network_types starts empty, so strings can be added straight to the builder's list.
             */
            public Builder() {
                network_types = Internal.newMutableList();
            }

            public Builder key(String key) {
                this.key = key;
                return this;
            }

            public Builder display_name(String display_name) {
                this.display_name = display_name;
                return this;
            }

            public Builder url(String url) {
                this.url = url;
                return this;
            }

            /**
             * The list passed in is kept until build copies it, and a null string inside it is
             * rejected here.
             */
            public Builder network_types(List<String> network_types) {
                Internal.checkElementsNotNull(network_types);
                this.network_types = network_types;
                return this;
            }

            public Builder widget_type(WidgetType widget_type) {
                this.widget_type = widget_type;
                return this;
            }

            public Builder regex(String regex) {
                this.regex = regex;
                return this;
            }

            public Builder min_length(Integer min_length) {
                this.min_length = min_length;
                return this;
            }

            public Builder max_length(Integer max_length) {
                this.max_length = max_length;
                return this;
            }

            @Override
            public Command build() {
                return new Command(key, display_name, url, network_types, widget_type, regex, min_length, max_length, buildUnknownFields());
            }
        }
    }

    // Maps a camera (mode, sub-mode) pair onto an SDK mode
    public static final class ModeMap extends Message<ModeMap, ModeMap.Builder> {
        /**
         * ModeMap's ADAPTER is named by the adapter string on Settings.modeMaps.
         */
        public static final ProtoAdapter<ModeMap> ADAPTER = ProtoAdapter.newMessageAdapter(ModeMap.class);

        private static final long serialVersionUID = 0L;

        /**
         * mapping_type, wsdk_mode and wsdk_mode_group use the enums nested in ModeMap below, so
         * their adapter strings name ModeMap as the outer class.
         */
        @WireField(
                tag = 1,
                adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$ModeMap$Mapping#ADAPTER"
        )
        public final Mapping mapping_type;

        /**
         * mode_value and sub_mode_value are optional boxed Integers, so a map decoded without a
         * sub-mode has sub_mode_value null.
         */
        @WireField(
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#INT32"
        )
        public final Integer mode_value;

        @WireField(
                tag = 3,
                adapter = "com.squareup.wire.ProtoAdapter#INT32"
        )
        public final Integer sub_mode_value;

        @WireField(
                tag = 4,
                adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$ModeMap$WsdkMode#ADAPTER"
        )
        public final WsdkMode wsdk_mode;

        @WireField(
                tag = 5,
                adapter = "com.torterex.wsdk.domain.camera.network.dto.settings.Settings$ModeMap$WsdkModeGroup#ADAPTER"
        )
        public final WsdkModeGroup wsdk_mode_group;

        /**
         * All five fields are immutable values, so nothing is copied. An entry can set wsdk_mode,
         * wsdk_mode_group or both.
         */
        public ModeMap(Mapping mapping_type, Integer mode_value, Integer sub_mode_value, WsdkMode wsdk_mode, WsdkModeGroup wsdk_mode_group, ByteString unknownFields) {
            super(ADAPTER, unknownFields);
            this.mapping_type = mapping_type;
            this.mode_value = mode_value;
            this.sub_mode_value = sub_mode_value;
            this.wsdk_mode = wsdk_mode;
            this.wsdk_mode_group = wsdk_mode_group;
        }

        @Override
        public Builder newBuilder() {
            Builder builder = new Builder();
            builder.mapping_type = mapping_type;
            builder.mode_value = mode_value;
            builder.sub_mode_value = sub_mode_value;
            builder.wsdk_mode = wsdk_mode;
            builder.wsdk_mode_group = wsdk_mode_group;
            builder.addUnknownFields(unknownFields());
            return builder;
        }

        public static final class Builder extends Message.Builder<ModeMap, Builder> {
            public Mapping mapping_type;

            public Integer mode_value;

            public Integer sub_mode_value;

            public WsdkMode wsdk_mode;

            public WsdkModeGroup wsdk_mode_group;

            public Builder() {
            }

            public Builder mapping_type(Mapping mapping_type) {
                this.mapping_type = mapping_type;
                return this;
            }

            public Builder mode_value(Integer mode_value) {
                this.mode_value = mode_value;
                return this;
            }

            public Builder sub_mode_value(Integer sub_mode_value) {
                this.sub_mode_value = sub_mode_value;
                return this;
            }

            public Builder wsdk_mode(WsdkMode wsdk_mode) {
                this.wsdk_mode = wsdk_mode;
                return this;
            }

            public Builder wsdk_mode_group(WsdkModeGroup wsdk_mode_group) {
                this.wsdk_mode_group = wsdk_mode_group;
                return this;
            }

            @Override
            public ModeMap build() {
                // The built map holds the builder's current values, and a field never set stays
                // null.
                return new ModeMap(mapping_type, mode_value, sub_mode_value, wsdk_mode, wsdk_mode_group, buildUnknownFields());
            }
        }

        // Whether a mode mapping is read, written or both
        public enum Mapping implements WireEnum {
            /**
             * The numbers 0 to 3 are the wire values returned by getValue. Adding a constant needs
             * a new number and a matching case in fromValue.
             */
            MappingUnknown(0),
            Read(1),
            Write(2),
            ReadWrite(3)
            ;

            public static final ProtoAdapter<Mapping> ADAPTER = ProtoAdapter.newEnumAdapter(Mapping.class);

            private final int value;

            private Mapping(int value) {
                this.value = value;
            }

            /**
             * Return the constant for {@code value} or null.
             */
            public static Mapping fromValue(int value) {
                // For example, fromValue(2) gives Write, while 4 or any negative number gives
                // null.
                switch (value) {
                    case 0: return MappingUnknown;
                    case 1: return Read;
                    case 2: return Write;
                    case 3: return ReadWrite;
                    default: return null;
                }
            }

            @Override
            public int getValue() {
                return value;
            }
        }

        // The SDK's camera modes
        public enum WsdkMode implements WireEnum {
            /**
             * Each constant's number is its wire value. Adding a mode means picking an unused
             * number and adding the same case to fromValue, or decoding that number returns null.
             */
            ModeUnknown(0),
            Video(1),
            VideoTimeLapse(2),
            VideoPlusPhoto(3),
            Looping(4),
            Photo(5),
            ContinuousShot(6),
            Night(7),
            Burst(8),
            TimeLapse(9),
            NightLapse(10)
            ;

            public static final ProtoAdapter<WsdkMode> ADAPTER = ProtoAdapter.newEnumAdapter(WsdkMode.class);

            private final int value;

            private WsdkMode(int value) {
                this.value = value;
            }

            /**
             * Return the constant for {@code value} or null.
             */
            public static WsdkMode fromValue(int value) {
                // For example, fromValue(9) returns TimeLapse and fromValue(10) returns
                // NightLapse, while 11 falls to default and returns null.
                switch (value) {
                    case 0: return ModeUnknown;
                    case 1: return Video;
                    case 2: return VideoTimeLapse;
                    case 3: return VideoPlusPhoto;
                    case 4: return Looping;
                    case 5: return Photo;
                    case 6: return ContinuousShot;
                    case 7: return Night;
                    case 8: return Burst;
                    case 9: return TimeLapse;
                    case 10: return NightLapse;
                    default: return null;
                }
            }

            @Override
            public int getValue() {
                return value;
            }
        }

        // The SDK's mode groups
        public enum WsdkModeGroup implements WireEnum {
            /**
             * The group numbers 0 to 3 are separate from the WsdkMode numbers, so a group and a
             * mode with the same number are unrelated.
             */
            GroupUnknown(0),
            GroupVideo(1),
            GroupPhoto(2),
            GroupMultishot(3)
            ;

            public static final ProtoAdapter<WsdkModeGroup> ADAPTER = ProtoAdapter.newEnumAdapter(WsdkModeGroup.class);

            private final int value;

            private WsdkModeGroup(int value) {
                this.value = value;
            }

            /**
             * Return the constant for {@code value} or null.
             */
            public static WsdkModeGroup fromValue(int value) {
                // fromValue(3) returns GroupMultishot, and any number above 3 returns null.
                switch (value) {
                    case 0: return GroupUnknown;
                    case 1: return GroupVideo;
                    case 2: return GroupPhoto;
                    case 3: return GroupMultishot;
                    default: return null;
                }
            }

            @Override
            public int getValue() {
                return value;
            }
        }
    }

    // How a setting or command is shown
    public enum WidgetType implements WireEnum {
        /**
         * WidgetType sits at the top level of Settings, so SettingHint and Command both name it as
         * Settings$WidgetType in their adapter strings.
         */
        Unknown(0),
        Button(1),
        Child(2),
        Empty(3),
        EditText(4),
        ReadOnly(5),
        Select(6),
        Slider(7),
        Toggle(8),
        WebView(9)
        ;

        public static final ProtoAdapter<WidgetType> ADAPTER = ProtoAdapter.newEnumAdapter(WidgetType.class);

        private final int value;

        private WidgetType(int value) {
            this.value = value;
        }

        /**
         * Return the constant for {@code value} or null.
         */
        public static WidgetType fromValue(int value) {
            // For example, fromValue(7) gives Slider and fromValue(9) gives WebView, while 10 or
            // any negative number gives null.
            switch (value) {
                case 0: return Unknown;
                case 1: return Button;
                case 2: return Child;
                case 3: return Empty;
                case 4: return EditText;
                case 5: return ReadOnly;
                case 6: return Select;
                case 7: return Slider;
                case 8: return Toggle;
                case 9: return WebView;
                default: return null;
            }
        }

        @Override
        public int getValue() {
            return value;
        }
    }
}
