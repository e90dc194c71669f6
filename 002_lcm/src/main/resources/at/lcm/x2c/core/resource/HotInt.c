/**
 * @file
 * @brief Interface of the model code to the HOTINT simulation.
 *
 * The parts between the code generation markers are generated from the model.
 * Values of fixed point ports are converted between their Q format (bit width - 1
 * fractional bits) and floating point; each port value is also scaled by the gain and
 * offset of its simulation parameters (value * gain + offset).
 */
#include <stddef.h>
#include "Target.h"
#include "X2C.h"
#include "HotInt.h"

/* CODEGEN-BEGIN:Defines */
/* CODEGEN-END:Defines */

/* Converts a value to the Q format value of a fixed point port, saturated to the range of the port type */
static double toFixedPoint(double value, double scale, double min, double max)
{
    double result = value * scale;
    if (result > max)
    {
        result = max;
    }
    else if (result < min)
    {
        result = min;
    }
    return result;
}

/* Converts the Q format value of a fixed point port to a value */
static double fromFixedPoint(double value, double scale)
{
    return value / scale;
}

void HotInt_Init(void)
{
    X2C_Init();
}

void HotInt_Update(const double inputs[], double outputs[])
{
/* CODEGEN-BEGIN:Inports */
/* CODEGEN-END:Inports */

    X2C_Update();

/* CODEGEN-BEGIN:Outports */
/* CODEGEN-END:Outports */
}

int HotInt_GetNumberOfInputs(void)
{
    return HOTINT_NUMBER_OF_INPUTS;
}

int HotInt_GetNumberOfOutputs(void)
{
    return HOTINT_NUMBER_OF_OUTPUTS;
}

const char* HotInt_GetInputName(int index)
{
    const char* name = NULL;
    if ((index >= 0) && (index < HOTINT_NUMBER_OF_INPUTS))
    {
        name = hotIntInputNames[index];
    }
    return name;
}

const char* HotInt_GetOutputName(int index)
{
    const char* name = NULL;
    if ((index >= 0) && (index < HOTINT_NUMBER_OF_OUTPUTS))
    {
        name = hotIntOutputNames[index];
    }
    return name;
}

double HotInt_GetSampleTime(void)
{
    return HOTINT_SAMPLE_TIME;
}
