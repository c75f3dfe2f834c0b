/*
 * Shows a small form that turns a CSV input file into a report through LicenseUsage.reportLeases.
 * It hosts a JavaFX scene inside a Swing window and collects an input file, a from/to day pair and
 * a summarisation period. The Swing thread creates the frame and the JFXPanel, and the scene
 * itself is built later on the JavaFX thread. Each edit to a validated control reruns
 * validateInputs, which records one message per control through updateMessage; the first message
 * is shown and keeps Generate disabled. doGenerate shows an indeterminate progress bar, runs the
 * report on a worker thread and posts the outcome back with Platform.runLater.
 */
package com.elridor.core.support.java;

import java.awt.Desktop;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;
import javafx.util.converter.LocalDateStringConverter;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class LicenseUsageApp {

    private JFrame frame;
    private Scene scene;
    private JFXPanel fxPanel;

    private DatePicker fromDatePicker;
    private DatePicker toDatePicker;
    private GridPane formGrid;
    private TextField inputFileField;
    private Label messageLabel;
    private ProgressBar progressBar;
    private Button generateButton;
    private CheckBox openFileCheckbox;

    /**
     * Used for both date pickers' prompt text and their converter, so a typed day must be a
     * two-digit day, a two-digit month and a four-digit year joined by hyphens.
     */
    private static final String pattern = "dd-MM-yyyy";

    /**
     * Controls in the order their messages take precedence in updateMessage: input file, then from
     * date, then to date, as registered at the end of createScene.
     */
    private List<Control> validatedControls = new ArrayList<>();
    /**
     * Read by the worker thread in doGenerate and overwritten by the toggle listener in
     * createScene; it starts as WEEK to match the radio that is created selected.
     */
    LicenseUsage.SummarisationPeriod selectedSummarisationPeriod = LicenseUsage.SummarisationPeriod.WEEK;

    public static void main(String... args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new LicenseUsageApp().initAndShowGUI();
            }
        });
    }

    private void initAndShowGUI() {
        // This method is invoked on Swing thread
        frame = new JFrame("Provar License Usage Report");
        // Constructing the JFXPanel starts the JavaFX runtime, which the Platform.runLater call
        // below depends on.
        fxPanel = new JFXPanel();
        frame.add(fxPanel);
        frame.setSize(600, 300);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setLocation(new Point(400, 200));

        // JavaFX controls must be built on the JavaFX thread, so the scene is created there; the
        // frame shows an empty panel until this task runs.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                fxPanel.setScene(createScene());
            }
        });
        frame.requestFocus();

    }

    private Scene createScene() {
        // The label and button columns keep their preferred width while the middle column takes
        // any extra width.
        ColumnConstraints fixedWidthColumn = new ColumnConstraints();
        fixedWidthColumn.setHgrow(Priority.NEVER);
        fixedWidthColumn.setFillWidth(false);

        ColumnConstraints expandingColumn = new ColumnConstraints();
        expandingColumn.setHgrow(Priority.ALWAYS);
        expandingColumn.setFillWidth(true);

        // Despite the name, this row may grow vertically (Vgrow ALWAYS) but does not stretch its
        // children; expandingRow is the reverse, kept at its height but filled.
        RowConstraints fixedHeightRow = new RowConstraints();
        fixedHeightRow.setVgrow(Priority.ALWAYS);
        fixedHeightRow.setFillHeight(false);

        RowConstraints expandingRow = new RowConstraints();
        expandingRow.setVgrow(Priority.NEVER);
        expandingRow.setFillHeight(true);

        formGrid = new GridPane();
        formGrid.setAlignment(Pos.TOP_CENTER);
        formGrid.setHgap(10);
        formGrid.setVgap(10);
        formGrid.setPadding(new Insets(8));

        // The same constraint object is reused for both outer columns, giving a label, field and
        // button layout.
        formGrid.getColumnConstraints().addAll(fixedWidthColumn, expandingColumn, fixedWidthColumn);

        int row = 0;
        formGrid.getRowConstraints().add(fixedHeightRow);
        Label inputFileLabel = new Label("Input File");
        inputFileField = new TextField();
        Button inputFileChooserButton = new Button("...");
        inputFileChooserButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                doChooseFile();
            }
        });
        formGrid.add(inputFileLabel, 0, row);
        formGrid.add(inputFileField, 1, row);
        formGrid.add(inputFileChooserButton, 2, row);

        row++;
        formGrid.getRowConstraints().add(fixedHeightRow);
        Label fromDateLabel = new Label("From Date");
        fromDatePicker = new DatePicker();
        fromDatePicker.setPromptText(pattern);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.of("GMT"));
        // With a null parser argument the converter parses with the same formatter, so typed and
        // displayed dates share one pattern.
        StringConverter<LocalDate> converter = new LocalDateStringConverter(formatter, null);
        fromDatePicker.setConverter(converter);
        fromDatePicker.setMaxWidth(Double.MAX_VALUE);
        formGrid.add(fromDateLabel, 0, row);
        // Spans the field and button columns, so the picker reaches the right edge beneath the
        // file field and its button.
        formGrid.add(fromDatePicker, 1, row, 2, 1);

        row++;
        formGrid.getRowConstraints().add(fixedHeightRow);
        Label toDateLabel = new Label("To Date");
        toDatePicker = new DatePicker();
        toDatePicker.setPromptText(pattern);
        toDatePicker.setConverter(converter);
        toDatePicker.setMaxWidth(Double.MAX_VALUE);
        formGrid.add(toDateLabel, 0, row);
        formGrid.add(toDatePicker, 1, row, 2, 1);

        row++;
        formGrid.getRowConstraints().add(fixedHeightRow);
        final GridPane summarisationGrid = new GridPane();
        // Three columns that all grow split the row evenly among the three radios.
        summarisationGrid.getColumnConstraints().addAll(expandingColumn, expandingColumn, expandingColumn);
        final ToggleGroup summarisationToggleGroup = new ToggleGroup();
        // Registered before the radios are added, so selecting WEEK in addSummarisationRadio
        // already passes through this listener.
        summarisationToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                Toggle selectedToggle = summarisationToggleGroup.getSelectedToggle();
                // A null toggle (nothing selected) or user data of another type leaves the
                // previous period in place.
                if (selectedToggle != null && selectedToggle.getUserData() instanceof LicenseUsage.SummarisationPeriod) {
                    selectedSummarisationPeriod = (LicenseUsage.SummarisationPeriod) selectedToggle.getUserData();
                }
            }
        });

        addSummarisationRadio(summarisationGrid, summarisationToggleGroup, LicenseUsage.SummarisationPeriod.HOUR, 0, false);
        addSummarisationRadio(summarisationGrid, summarisationToggleGroup, LicenseUsage.SummarisationPeriod.DAY, 1, false);
        addSummarisationRadio(summarisationGrid, summarisationToggleGroup, LicenseUsage.SummarisationPeriod.WEEK, 2, true);

        formGrid.add(summarisationGrid, 0, row, 3, 1);
        GridPane.setFillWidth(summarisationGrid, true);

        row++;
        formGrid.getRowConstraints().add(fixedHeightRow);
        progressBar = new ProgressBar();
        progressBar.setMaxWidth(Double.MAX_VALUE);
        // Hidden until doGenerate starts; updateMessage also reads its visibility to keep Generate
        // disabled while a report is running.
        progressBar.setVisible(false);
        GridPane.setFillWidth(progressBar, true);
        formGrid.add(progressBar, 0, row, 3, 1);

        row++;
        formGrid.getRowConstraints().add(expandingRow);
        // This placeholder is replaced by the first validation pass, which runs when the default
        // input path is set below.
        messageLabel = new Label("<message text>");
        messageLabel.setTextFill(Color.RED);
        messageLabel.setMaxHeight(Double.MAX_VALUE);
        GridPane.setFillHeight(messageLabel, true);
        formGrid.add(messageLabel, 0, row, 3, 1);

        row++;
        formGrid.getRowConstraints().add(fixedHeightRow);
        GridPane buttonGrid = new GridPane();
        buttonGrid.setHgap(8);
        buttonGrid.getColumnConstraints().addAll(expandingColumn, fixedWidthColumn, fixedWidthColumn);
        GridPane.setFillWidth(buttonGrid, true);
        formGrid.add(buttonGrid, 0, row, 3, 1);

        openFileCheckbox = new CheckBox("Open the file");
        buttonGrid.add(openFileCheckbox, 0, 0);

        generateButton = new Button("Generate");
        generateButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                doGenerate();
            }
        });
        buttonGrid.add(generateButton, 1, 0);
        Button closeButton = new Button("Close");
        closeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                frame.dispose();
            }
        });
        buttonGrid.add(closeButton, 2, 0);

        scene = new Scene(formGrid);

        // Listeners are attached before the default path is written, so the setText below fires
        // validateInputs once: with both dates still empty it shows a file message or 'The From
        // Date is required' and disables Generate.
        addValidatedControl(inputFileField);
        addValidatedControl(fromDatePicker);
        addValidatedControl(toDatePicker);

        // The default path points into the Documents folder under the user's home directory, for
        // example home/Documents/Licenses.csv on Linux.
        inputFileField.setText(System.getProperty("user.home") + File.separatorChar + "Documents" + File.separatorChar + "Licenses.csv");
        openFileCheckbox.setSelected(true);

        return scene;
    }

    /**
     * Runs on the JavaFX thread from the Generate button; the UI is switched to a busy state
     * before the worker starts, and the worker hands its result back through Platform.runLater.
     */
    protected void doGenerate() {
        messageLabel.setTextFill(Color.BLUE);
        messageLabel.setText("Generating file ...");
        progressBar.setVisible(true);
        // -1 is the indeterminate progress value, so the bar animates without showing a known
        // fraction.
        progressBar.setProgress(-1);
        // Disabled here and re-enabled only in the completion task below; updateMessage also keeps
        // it off while the bar is visible.
        generateButton.setDisable(true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                File inputFile = new File(inputFileField.getText());
                // Converts the picked days to java.util.Date at the start of the day in GMT, the
                // zone LicenseUsage works in; validation keeps Generate disabled while either
                // date is empty.
                java.util.Date fromDate = java.util.Date.from(fromDatePicker.getValue().atStartOfDay(ZoneId.of("GMT")).toInstant());
                java.util.Date toDate = java.util.Date.from(toDatePicker.getValue().atStartOfDay(ZoneId.of("GMT")).toInstant());
                LicenseUsage licenseUsage = new LicenseUsage(inputFile, fromDate, toDate);
                File outputFile = null;
                Throwable throwable = null;
                // Throwable is caught, so errors as well as exceptions end in the red message
                // instead of ending the thread with the UI left busy.
                try {
                    outputFile = licenseUsage.reportLeases(selectedSummarisationPeriod);
                } catch (Throwable t) {
                    throwable = t;
                }
                // Copied to a final local so the anonymous Runnable below can capture it.
                final File outputFileFinal = outputFile;
                // a failure without a message still has to be reported as a failure
                final String cause = throwable == null ? null
                        : (throwable.getMessage() != null ? throwable.getMessage() : throwable.toString());
                // UI changes go back to the JavaFX thread; a null cause means reportLeases
                // returned normally.
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        progressBar.setVisible(false);
                        generateButton.setDisable(false);
                        if (cause == null) {
                            messageLabel.setTextFill(Color.GREEN);
                            messageLabel.setText("File generated successfully: " + outputFileFinal);
                            if (openFileCheckbox.isSelected()) {
                                try {
                                    // Opens the generated file with the desktop's default
                                    // application; a failure to open is only printed, and the
                                    // success message stays shown.
                                    Desktop.getDesktop().open(outputFileFinal);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            messageLabel.setTextFill(Color.RED);
                            // Wrapping lets a long exception message fit inside the fixed-size
                            // window.
                            messageLabel.setWrapText(true);
                            messageLabel.setText(cause);
                        }
                    }

                });
            }
        }).start();
    }

    /**
     * Seeds the chooser from the current field text: an empty field starts in the home directory,
     * and a file path, existing or not, pre-fills its name and starts in its parent, so
     * .../Documents/Licenses.csv opens in Documents with Licenses.csv filled in.
     */
    protected void doChooseFile() {
        FileChooser inputFileChooser = new FileChooser();
        inputFileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        String filePath = inputFileField.getText().trim();
        if (filePath.isEmpty()) {
            filePath = System.getProperty("user.home");
        }
        File file = new File(filePath);
        if (!file.isDirectory()) {
            inputFileChooser.setInitialFileName(file.getName());
            file = file.getParentFile();
        }
        // A parent that does not exist as a directory is passed as null, which leaves the starting
        // folder to the chooser's default.
        inputFileChooser.setInitialDirectory(file != null && file.isDirectory() ? file : null);
        File selectedFile = inputFileChooser.showOpenDialog(scene.getWindow());
        // Cancelling returns null and leaves the field unchanged; a chosen file is written back,
        // which fires validateInputs through the field's listener.
        if (selectedFile != null) {
            inputFileField.setText(selectedFile.getAbsolutePath());
        }
    }

    /**
     * Registers the control for message precedence and reruns validation on each text or value
     * change; a control of any other type is listed but never triggers validation itself.
     */
    private void addValidatedControl(Control control) {
        validatedControls.add(control);
        if (control instanceof TextField) {
            TextField textField = (TextField) control;
            textField.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    validateInputs();
                }

            });
        } else if (control instanceof DatePicker) {
            DatePicker datePicker = (DatePicker) control;
            datePicker.valueProperty().addListener(new ChangeListener<LocalDate>() {
                @Override
                public void changed(ObservableValue<? extends LocalDate> observable, LocalDate oldValue, LocalDate newValue) {
                    validateInputs();
                }

            });
        }
    }

    /**
     * Recomputes all three messages on every call, so a field's message clears once that field is
     * fixed, even when a different field fired the change.
     */
    protected void validateInputs() {
        String inputFileValue = inputFileField.getText();
        // Checks run in this order: empty, missing, directory, extension; the extension test is
        // case-sensitive, so Licenses.CSV is rejected.
        if (inputFileValue == null || inputFileValue.isEmpty()) {
            updateMessage(inputFileField, "Please supply the Input File");
        } else {
            File file = new File(inputFileValue);
            if (!file.exists()) {
                updateMessage(inputFileField, "The Input File doesn't exist");
            } else if (file.isDirectory()) {
                updateMessage(inputFileField, "The Input File must be a .csv file");
            } else if (!inputFileValue.endsWith(".csv")) {
                updateMessage(inputFileField, "The Input File must be a .csv file");
            } else {
                updateMessage(inputFileField, null);
            }
        }

        LocalDate fromDateValue = fromDatePicker.getValue();
        if (fromDateValue == null) {
            updateMessage(fromDatePicker, "The From Date is required");
        } else {
            updateMessage(fromDatePicker, null);
        }

        LocalDate toDateValue = toDatePicker.getValue();
        if (toDateValue == null) {
            updateMessage(toDatePicker, "The To Date is required");
        } else {
            updateMessage(toDatePicker, null);
        }
    }

    /**
     * Stores the message as the control's user data, then shows the first String found in
     * validatedControls order; a null message clears the control because null fails instanceof
     * String. With a missing file and an empty from date, only the file message is shown and
     * Generate stays disabled.
     */
    protected void updateMessage(Control forControl, String message) {
        forControl.setUserData(message);
        String firstMessage = "";
        for (Control validatedControl : validatedControls) {
            if (validatedControl.getUserData() instanceof String) {
                firstMessage = (String) validatedControl.getUserData();
                break;
            }
        }
        // The colour is set only for an error; when every check passes, the empty text hides
        // whatever colour remains.
        if (!firstMessage.isEmpty()) {
            messageLabel.setTextFill(Color.RED);
        }
        messageLabel.setText(firstMessage);
        // Generate also stays disabled while the progress bar is visible, so edits made during a
        // run cannot re-enable it.
        generateButton.setDisable(!firstMessage.isEmpty() || progressBar.isVisible());
    }

    /**
     * The period travels as the radio's user data; the toggle listener in createScene reads it
     * back into selectedSummarisationPeriod.
     */
    private void addSummarisationRadio(GridPane radioGrid, ToggleGroup toggleGroup, LicenseUsage.SummarisationPeriod summarisationPeriod, int columnIndex, boolean selected) {
        RadioButton radio = new RadioButton("By "+summarisationPeriod.getTitle());
        radio.setToggleGroup(toggleGroup);
        radio.setSelected(selected);
        radio.setUserData(summarisationPeriod);
        radioGrid.add(radio, columnIndex, 0);
    }
}
