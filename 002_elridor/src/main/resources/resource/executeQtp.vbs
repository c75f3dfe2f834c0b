' Runs a QTP/UFT test through the QuickTest automation object and reports its status.
' Usage: CScript //B //Nologo executeQtp.vbs <test path>
' Exit code 0 when the run passed, 1 otherwise.
Option Explicit
Dim testPath, qtApp, qtTest, qtResultsOpt, status
If WScript.Arguments.Count < 1 Then
    WScript.StdErr.WriteLine "No test path given."
    WScript.Quit 2
End If
testPath = WScript.Arguments(0)
Set qtApp = CreateObject("QuickTest.Application")
If Not qtApp.Launched Then
    qtApp.Launch
End If
qtApp.Visible = True
WScript.StdOut.WriteLine "Opening test: " & testPath
qtApp.Open testPath, True
Set qtTest = qtApp.Test
Set qtResultsOpt = CreateObject("QuickTest.RunResultsOptions")
WScript.StdOut.WriteLine "Running test: " & qtTest.Name
qtTest.Run qtResultsOpt, True
status = qtTest.LastRunResults.Status
WScript.StdOut.WriteLine "Run status: " & status
qtTest.Close
qtApp.Quit
If status = "Passed" Then
    WScript.Quit 0
Else
    WScript.Quit 1
End If
