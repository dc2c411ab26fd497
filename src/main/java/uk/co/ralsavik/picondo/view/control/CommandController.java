/*
 * Lets the user pick a registered command from a combo box, enter an optional argument in an
 * uppercase text field, and run it. The results appear as field/value rows in a table. Choosing an
 * entry runs handleChoice, which stores the looked-up command in the command field. The validator,
 * the Enter key and onChoiceAction all read that field afterwards. Running re-checks the choice
 * and the argument, executes the command, replaces the table rows and clears the argument field.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import uk.co.ralsavik.picondo.model.command.Command;
import uk.co.ralsavik.picondo.model.command.CommandRegistry;
import uk.co.ralsavik.picondo.model.command.ResultItem;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.data.CommandData;
import uk.co.ralsavik.picondo.view.util.FXUtils;

public class CommandController implements Initializable {
	/**
	 * Set by handleChoice from the registry and set back to null when no registered name is
	 * selected. The other methods read it only after isValidChoice passes.
	 */
	private Command command;
	
	private final ObservableList<CommandData> commandData = FXCollections.observableArrayList();

	@FXML
	private TableColumn<CommandData, String> fieldColumn;
	@FXML
	private TableColumn<CommandData, String> valueColumn;
	@FXML
	private TableView<CommandData> resultTable;
	@FXML 
	private Button runButton;
	@FXML
	private ImageView runImage;
	@FXML
	private ComboBox<String> choiceComboBox;
	@FXML
	private TextField paramTextField;

	public void initialize(URL url, ResourceBundle resourceBundle) {
		FXUtils.setupUppercaseField(paramTextField);

		fieldColumn.setCellValueFactory(new PropertyValueFactory<CommandData, String>("field"));
		valueColumn.setCellValueFactory(new PropertyValueFactory<CommandData, String>("value"));

		resultTable.setItems(commandData);
		resultTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		
		// This blank entry stays at index 0 after sorting because the empty string orders before
		// any non-empty name. That is why handleChoice treats an index below 1 as no command.
		choiceComboBox.getItems().add("");
		
		runButton.setDisable(true);		
		paramTextField.setDisable(true);
		
		runImage.setImage(FXUtils.getMediumImage("play"));
		
		for (String c : CommandRegistry.getInstance().getCommands()) {
			choiceComboBox.getItems().add(c);
		}
		
		Collections.sort(choiceComboBox.getItems());
		
		FXUtils.setupValidation(paramTextField, new ArgValidator());
		
		// Enter runs only when a registered command is selected; onChoiceAction then checks the
		// argument itself.
		paramTextField.addEventFilter(KeyEvent.KEY_PRESSED, ke -> {
            if (ke.getCode().equals(KeyCode.ENTER)) {
            	if (isValidChoice()) {
            		onChoiceAction();
            	}
            }
        });
	}
	
	public void onCommandAction() {
		handleChoice();
	}
	
	public void onChoiceAction() {
		// isValidArg writes the trimmed text into the command while checking it, before initialise
		// is called.
		if (isValidChoice() && isValidArg()) {
			
			command.initialise();
			
			// After initialise, the argument is applied again only when getIfPresent returns
			// non-null for it.
			if (ValidUtils.getIfPresent(getArg()) != null) {
				command.setArg(getArg());
			}
			
			List<ResultItem> items = command.execute();
			
			commandData.clear();
			
			resultTable.scrollTo(0);
			
			for (ResultItem item : items) {
				commandData.add(CommandData.fromResultItem(item));
			}			
			
			paramTextField.setText("");
			
		}
	}
	
	public void onRunAction() {
		onChoiceAction();
	}
	
	/**
	 * Sets the argument on the current command as a side effect, so command must already be
	 * non-null.
	 */
	private boolean isValidArg() {
		command.setArg(paramTextField.getText().trim());
		return command.isValidArg();
	}
	
	private boolean isValidChoice() {
		return CommandRegistry.getInstance().contains(getChoice());
	}
	
	private boolean handleChoice() {
		
		// Index 0 is the blank entry and -1 means nothing is selected; both clear the argument
		// field and its error style.
		if (choiceComboBox.getSelectionModel().getSelectedIndex() < 1) {
			FXUtils.setNormalStyle(paramTextField);
			paramTextField.setText("");
		}
		paramTextField.setDisable(choiceComboBox.getSelectionModel().getSelectedIndex() < 1);
		
		if (isValidChoice()) {			
			command = CommandRegistry.getInstance().getCommand(getChoice());			
			paramTextField.setPromptText(command.getDescription());
			if (!isValidArg()) {
				FXUtils.setErrorStyle(paramTextField);
				runButton.setDisable(true);
			} else {
				FXUtils.setNormalStyle(paramTextField);
				runButton.setDisable(false);
			}
			paramTextField.requestFocus();
			return true;
		}
				
		command = null;
		paramTextField.setPromptText(null);
		FXUtils.setNormalStyle(paramTextField);
		runButton.setDisable(true);

		return false;
	}
	 
	private String getArg() {
		return paramTextField.getText().trim();
	}
	
	private String getChoice() {
		return choiceComboBox.getSelectionModel().getSelectedItem();
	}
	
	/**
	 * Used by the validation hooked up in initialize. Besides returning the result, it leaves the
	 * run button enabled only while both the choice and the argument are valid, and the second
	 * setDisable overrides the first once the argument is checked.
	 */
	class ArgValidator extends FXUtils.TextValidator {

		ArgValidator() {
			super(paramTextField);
		}

		@Override
		public boolean isValid() {
			final boolean isValidChoice = isValidChoice();
			
			runButton.setDisable(!isValidChoice);
			
			if (isValidChoice()) {
				command.setArg(getArg());
				final boolean isValidArg = command.isValidArg();
				
				runButton.setDisable(!isValidArg);
				
				return isValidArg;
			}

			return isValidChoice;
		}
	}
}
